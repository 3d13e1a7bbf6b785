/*
 * Reads the device's Android id from the secure settings, through the content resolver of the
 * context the caller passes.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.provider.Settings;

/** Facts about the device. */
public class DeviceInfo {
    /** The device's Android id, which identifies it to the chat server. */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
