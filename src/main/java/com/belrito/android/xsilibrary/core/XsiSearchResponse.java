package com.belrito.android.xsilibrary.core;

/**
 * The answer of the XSI server to a directory search.
 */
public class XsiSearchResponse
{
}
