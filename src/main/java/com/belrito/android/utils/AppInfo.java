/*
 * Reads the version name of the app's own package from the package manager, turning a package that
 * cannot be found or a null name into an empty text.
 */
package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class AppInfo
{
    /**
     * The version name from the package, or an empty text when the package cannot be read.
     */
    public static String getVersionName(Context context)
    {
        try
        {
            // Flags 0 asks only for the basic package info, which already holds versionName.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
