/*
 * Pass-through statics over android.util.Log, with several names for each level. debug and d log
 * at debug level, info at info and warn at warning. error, e, logException and exception all log
 * at error level, and the three-argument forms pass the throwable on so that its stack trace is
 * logged. Nothing is filtered or buffered; each call goes straight to Log.
 */
package com.belrito.android.logging;

import android.util.Log;

/**
 * The app's log: every message goes to android.util.Log under the caller's tag.
 */
public class AppLogger
{
    public static void debug(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message)
    {
        Log.w(tag, message);
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }

    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }

    public static void exception(String tag, String message, Throwable throwable)
    {
        Log.e(tag, message, throwable);
    }
}
