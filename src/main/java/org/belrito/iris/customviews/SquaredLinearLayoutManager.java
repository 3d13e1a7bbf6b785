/*
 * A plain LinearLayoutManager in its default vertical orientation, adding nothing beyond the
 * context constructor.
 */
package org.belrito.iris.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A vertical list layout for the side menu and the bottom sheet menus.
 */
public class SquaredLinearLayoutManager extends LinearLayoutManager {

    public SquaredLinearLayoutManager(Context context) {
        super(context);
    }
}
