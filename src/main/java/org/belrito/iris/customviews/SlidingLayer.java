/*
 * A FrameLayout that is shown and hidden with a vertical slide, using its own visibility as the
 * open state. When stuck to the bottom it slides by its own height; otherwise the offset is zero,
 * so it simply appears and disappears.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A panel that slides in from the edge it sticks to, and out again; it starts closed. */
public class SlidingLayer extends FrameLayout {
    public static final int STICK_TO_BOTTOM = -5;

    private int stickTo = STICK_TO_BOTTOM;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public boolean isOpened() {
        return getVisibility() == VISIBLE;
    }

    public void open(boolean smooth) {
        // Cancelling first keeps a running close from later setting the view GONE through its end
        // action.
        animate().cancel();
        setVisibility(VISIBLE);
        setTranslationY(smooth ? offset() : 0);
        animate().translationY(0);
    }

    public void close(boolean smooth) {
        animate().cancel();
        if (smooth) {
            // Visibility goes to GONE only after the slide ends; the translation stays at the
            // offset until the next open resets it.
            animate().translationY(offset()).withEndAction(() -> setVisibility(GONE));
        } else {
            setVisibility(GONE);
        }
    }

    private float offset() {
        return stickTo == STICK_TO_BOTTOM ? getHeight() : 0;
    }
}
