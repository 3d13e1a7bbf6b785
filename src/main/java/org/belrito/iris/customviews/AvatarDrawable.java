/*
 * Draws a round avatar within its bounds, either clipping a given image to a circle or filling a
 * circle with one colour and centring text on it, and then optionally adds a presence dot. The
 * nested Builder picks the mode: create keeps an image, createForText keeps a text size, and the
 * builder's final call decides the text and circle colour. All paints are set up once in the
 * constructor; draw only reads the current bounds each time.
 */
package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.Locale;

/**
 * A round avatar: an image cropped to a circle, or white initials on a coloured circle; with a presence,
 * a mark at its lower right in the status's colour.
 */
public class AvatarDrawable extends Drawable {
    private final Drawable image;
    private final String text;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint presencePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PresenceBean presence;
    private final int size;

    /**
     * The text and colour come from the builder's final call; build passes no text and a
     * transparent circle.
     */
    private AvatarDrawable(Builder builder, String text, int color) {
        this.image = builder.image;
        this.text = text;
        this.size = builder.size;
        this.presence = builder.presence;
        circlePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(builder.textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder create(Drawable image) {
        return new Builder(image, 0);
    }

    public static Builder createForText(int textSize) {
        return new Builder(null, textSize);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side: bounds of 120 by 80 give a radius of 40, centred in
        // the bounds.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (image != null) {
            Path circle = new Path();
            circle.addCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, Path.Direction.CW);
            // save and restore keep the circular clip from applying to the presence mark drawn
            // afterwards.
            canvas.save();
            canvas.clipPath(circle);
            // The image is stretched to the full bounds, and only the part inside the circle
            // shows.
            image.setBounds(bounds);
            image.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint);
            if (text != null) {
                // Centres the glyphs vertically: ascent is negative, so with ascent -30 and
                // descent 8 the baseline sits 11 pixels below the centre.
                float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
            }
        }
        // A presence without a status draws no mark.
        if (presence != null && presence.getStatus() != null) {
            presencePaint.setColor(presenceColor(presence.getStatus()));
            // The mark's radius is a third of the avatar's, and its centre sits that far in from
            // the right and bottom edges, so it touches both; for a radius of 60 the mark has
            // radius 20.
            float mark = radius / 3;
            canvas.drawCircle(bounds.right - mark, bounds.bottom - mark, mark, presencePaint);
        }
    }

    /** Green for available, amber for away, red for busy or do not disturb, grey for any other status. */
    private static int presenceColor(String status) {
        // Matching is by lowercase prefix, so "Away - lunch" gets amber and "On call" falls
        // through to grey.
        String lower = status.toLowerCase(Locale.ROOT);
        if (lower.startsWith("available")) {
            return 0xFF2E7D32;
        } else if (lower.startsWith("away")) {
            return 0xFFF9A825;
        } else if (lower.startsWith("busy") || lower.startsWith("do not disturb")) {
            return 0xFFC62828;
        }
        return Color.GRAY;
    }

    @Override
    public int getIntrinsicWidth() {
        // Stays zero unless the builder's setSize was called.
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        // The image drawable keeps its own alpha; only the three paints change.
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        presencePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle colour is filtered; the text, the presence mark and the image are drawn
        // without the filter.
        circlePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Collects the avatar's parts; build() makes an image avatar, setText(..) an initials avatar. */
    public static class Builder {
        private final Drawable image;
        private final int textSize;
        /**
         * Size in pixels, reported as both the intrinsic width and the intrinsic height.
         */
        private int size;
        private PresenceBean presence;

        private Builder(Drawable image, int textSize) {
            this.image = image;
            this.textSize = textSize;
        }

        public Builder setPresence(PresenceBean presence) {
            this.presence = presence;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public AvatarDrawable build() {
            return new AvatarDrawable(this, null, Color.TRANSPARENT);
        }

        public AvatarDrawable setText(String text, int color) {
            // Ends the builder the way build does, but supplies the text and circle colour; on an
            // image builder the image still wins and the text is not drawn.
            return new AvatarDrawable(this, text, color);
        }
    }
}
