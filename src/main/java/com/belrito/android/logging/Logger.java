/*
 * The same pass-through to android.util.Log as AppLogger, with fewer names: d and debug log at
 * debug level, info at info, and error at error level with the throwable's stack trace.
 */
package com.belrito.android.logging;

import android.util.Log;

/**
 * Short-named log calls; every message goes to android.util.Log under the caller's tag.
 */
public class Logger
{
    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }
}
