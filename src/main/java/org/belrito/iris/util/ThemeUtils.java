/*
 * Passes colour lookups straight to BrandingUtils.getBrandedColor, with the same context and
 * resource id.
 */
package org.belrito.iris.util;

import android.content.Context;

/** The colours of the app's theme. */
public class ThemeUtils {
    /** The branded colour for the colour resource. */
    public static int getColor(Context context, int colorRes) {
        return BrandingUtils.getBrandedColor(context, colorRes);
    }
}
