/*
 * Wraps the explicit Intent constructor; the result has no action, extras or flags until callers
 * add them.
 */
package com.belrito.android.common.util;

import android.content.Context;
import android.content.Intent;

/**
 * Builds intents for the app's screens.
 */
public class IntentUtils
{
    public static Intent createIntent(Context context, Class<?> activityClass)
    {
        return new Intent(context, activityClass);
    }
}
