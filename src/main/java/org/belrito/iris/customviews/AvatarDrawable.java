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

/** A round avatar: an image cropped to a circle, or white initials on a coloured circle. */
public class AvatarDrawable extends Drawable {
    private final Drawable image;
    private final String text;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    private AvatarDrawable(Builder builder, String text, int color) {
        this.image = builder.image;
        this.text = text;
        this.size = builder.size;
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
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (image != null) {
            Path circle = new Path();
            circle.addCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            image.setBounds(bounds);
            image.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint);
            if (text != null) {
                float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
                canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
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
        private int size;

        private Builder(Drawable image, int textSize) {
            this.image = image;
            this.textSize = textSize;
        }

        /** Kept for the first commit's calls; the avatar draws no presence mark. */
        public Builder setPresence(PresenceBean presence) {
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
            return new AvatarDrawable(this, text, color);
        }
    }
}
