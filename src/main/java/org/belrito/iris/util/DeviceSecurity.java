/*
 * Gives a quick root check from the build's tag string and the presence of an su binary, without
 * running any command.
 */
package org.belrito.iris.util;

import android.os.Build;

import java.io.File;

/** Checks on the device's security. */
public class DeviceSecurity {
    /** Rooted: a build signed with test keys, or an su binary in the system folders. */
    public static boolean isRooted() {
        String tags = Build.TAGS;
        // Null tags count as not signed with test keys, so the two file checks then decide the
        // answer.
        return (tags != null && tags.contains("test-keys"))
                || new File("/system/bin/su").exists()
                || new File("/system/xbin/su").exists();
    }
}
