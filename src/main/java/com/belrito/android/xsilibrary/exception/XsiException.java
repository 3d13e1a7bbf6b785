package com.belrito.android.xsilibrary.exception;

/**
 * A failed request to the XSI server.
 */
public class XsiException extends Exception
{
}
