/*
 * The methods a host provides so a fragment can put a menu and a navigation icon on a given
 * toolbar.
 */
package org.belrito.iris.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

/** What holds a fragment's toolbar: puts the fragment's menu and navigation icon on it. */
public interface ToolbarHost {
    /**
     * Puts the menu resource on the toolbar and routes item clicks to the listener.
     */
    void inflateMenu(Toolbar toolbar, int menuRes, Toolbar.OnMenuItemClickListener listener);

    void setNavigationIcon(Toolbar toolbar, int iconRes, View.OnClickListener listener);
}
