/*
 * Forwards chat engine debug messages to Android's log at debug level, tag and text unchanged.
 */
package com.cisco.uc.impl;

import android.util.Log;

/**
 * Debug logging of the chat engine.
 */
class SparkLogging {
  static void d(String tag, String msg) {
    Log.d(tag, msg);
  }
}
