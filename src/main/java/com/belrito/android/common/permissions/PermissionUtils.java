/*
 * Answers from the application context, so callers need no activity. The answer holds only at the
 * time of the call, because the user can revoke the permission later.
 */
package com.belrito.android.common.permissions;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.belrito.iris.util.AppUtils;

/**
 * Runtime permission checks.
 */
public class PermissionUtils
{
    public static boolean hasContactsPermission()
    {
        return ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
