/*
 * Turns a user's name into an initials avatar on an ImageView, using the app's text size and
 * avatar background colour. When no name is known it falls back to a placeholder drawable. Sizes
 * gives the pixel size for 40 dp.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.redcentric.connect_mobile.R;

import java.util.Locale;

/** Puts a user's avatar, the initial of the name, on an image view. */
public class AvatarHelper {
    public static final Sizes sizes = new Sizes();

    private final Context context;

    public AvatarHelper(Context context) {
        this.context = context;
    }

    /** Shows the initial of displayName, or of userId without a name; the placeholder when neither is known. */
    public void loadAvatar(Drawable placeholder, ImageView imageView, String userId, String displayName, int size,
            PresenceBean presence) {
        // An empty display name counts as missing, the same as null.
        String name = TextUtils.isEmpty(displayName) ? userId : displayName;
        if (TextUtils.isEmpty(name)) {
            imageView.setImageDrawable(placeholder);
            return;
        }
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.RestrictiveLabelStyle);
        int color = ContextCompat.getColor(context, R.color.AvatarBackground);
        // Only the first UTF-16 character is used, upper-cased in the device locale, so "alice"
        // shows "A".
        imageView.setImageDrawable(AvatarDrawable.createForText(textSize)
                .setPresence(presence)
                .setSize(size)
                .setText(name.substring(0, 1).toUpperCase(Locale.getDefault()), color));
    }

    /** The avatar size in pixels: 40 dp. */
    public static class Sizes {
        public int getSize() {
            // Uses the system display density; a density of 2.75 gives 110 pixels.
            return Math.round(40 * Resources.getSystem().getDisplayMetrics().density);
        }
    }
}
