package com.cisco.uc;

/**
 * A file sent with a message.
 */
public interface SendFile {
}
