/*
 * Copies text to the system clipboard through the application context, so callers need no context
 * of their own.
 */
package org.belrito.iris.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts text on the clipboard. */
public class ClipboardUtils {
    public static void update(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppUtils.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The empty label leaves the clip unnamed, and each call replaces whatever clip the
        // clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }
}
