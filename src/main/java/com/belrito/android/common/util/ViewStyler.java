/*
 * Static helpers that apply brand colours from BrandingUtils to views. Buttons get only their text
 * colours, and edit texts get whatever BrandingUtils applies.
 */
package com.belrito.android.common.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.belrito.android.common.resources.R;

import org.belrito.iris.util.BrandingUtils;

/**
 * Applies the branded colours to common views.
 */
public class ViewStyler
{
    public static void styleEditText(EditText editText)
    {
        BrandingUtils.applyEditTextBranding(editText);
    }

    public static void styleButton(Context context, Button button)
    {
        button.setTextColor(BrandingUtils.getPrimaryButtonTextColors(context));
    }

    public static void styleProgressBar(Context context, View view)
    {
        // Any other kind of view is left unchanged, so callers can pass a view without checking
        // its type. The single-colour tint list applies the brand colour in every state.
        if (view instanceof ProgressBar)
        {
            int color = BrandingUtils.getBrandedColor(context, R.color.PrimaryBackground);
            ((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }
}
