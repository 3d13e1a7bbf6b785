/*
 * Keeps the Context it is built with for the platform callbacks the native core makes.
 */
package com.wx.scf;

import android.content.Context;

/**
 * The Android platform services handed to the native core.
 */
public class PlatformUtils implements PlatformUtilsCallback {
  private final Context context;

  public PlatformUtils(Context context) {
    this.context = context;
  }
}
