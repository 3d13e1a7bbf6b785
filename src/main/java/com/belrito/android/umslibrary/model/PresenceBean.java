package com.belrito.android.umslibrary.model;

/**
 * The presence of one user as the server reports it.
 */
public class PresenceBean
{
}
