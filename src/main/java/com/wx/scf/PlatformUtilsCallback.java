package com.wx.scf;

/**
 * The platform services the native core calls back into.
 */
public interface PlatformUtilsCallback {
}
