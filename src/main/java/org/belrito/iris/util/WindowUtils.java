/*
 * Applies two branded colours from BrandingUtils to a dialog, each looked up with the context of
 * the view or window being styled.
 */
package org.belrito.iris.util;

import android.view.View;
import android.view.Window;

import com.redcentric.connect_mobile.R;

/**
 * Gives dialogs the branded colours: the content background and the status bar.
 */
public class WindowUtils {

    public static void styleView(View view) {
        view.setBackgroundColor(BrandingUtils.getBrandedColor(view.getContext(), R.color.ContentBackground));
    }

    public static void styleWindow(Window window) {
        // Window.setStatusBarColor is available from API level 21.
        window.setStatusBarColor(BrandingUtils.getBrandedColor(window.getContext(), R.color.PrimaryBackground));
    }
}
