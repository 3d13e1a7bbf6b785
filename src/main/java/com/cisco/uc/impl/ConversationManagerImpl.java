package com.cisco.uc.impl;

import com.cisco.uc.ConversationManager;

/**
 * Java face of the native conversation manager; the native core creates it with the default
 * constructor.
 */
class ConversationManagerImpl implements ConversationManager {
}
