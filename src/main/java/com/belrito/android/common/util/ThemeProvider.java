/*
 * Looks up two fixed colour resources on every call through ContextCompat, which resolves them
 * against the given context's theme; instances hold no state.
 */
package com.belrito.android.common.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.belrito.android.common.resources.R;

/**
 * Colours of the chat theme, read from the app's resources.
 */
public class ThemeProvider
{
    public int getMentionColor(Context context)
    {
        return ContextCompat.getColor(context, R.color.MentionText);
    }

    public int getHighlightTextColor(Context context)
    {
        return ContextCompat.getColor(context, R.color.HighlightText);
    }
}
