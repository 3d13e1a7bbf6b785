/*
 * Adds a one-pixel gap below every RecyclerView row and paints a line into it, so the divider
 * never covers row content. The colour and inset are resolved from resources once, in the
 * constructor.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/** A one-pixel line under each row, in the given colour, inset on both sides by the given dimension. */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int inset;

    public DividerItemDecoration(Context context, int colorRes, int insetDimenRes) {
        paint.setColor(ContextCompat.getColor(context, colorRes));
        inset = context.getResources().getDimensionPixelSize(insetDimenRes);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves the pixel below each row that onDraw fills; without it the line would be drawn
        // over the row's last pixel row.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Runs from the parent's padding plus the inset on the left to the width minus padding
            // and inset on the right; a 1080-wide list with no padding and a 16 px inset draws
            // from 16 to 1064.
            canvas.drawRect(parent.getPaddingLeft() + inset, child.getBottom(),
                    parent.getWidth() - parent.getPaddingRight() - inset, child.getBottom() + 1, paint);
        }
    }
}
