package com.belrito.android.umslibrary.response;

/**
 * The server's answer to a message sync request.
 */
public class MessageResponse
{
}
