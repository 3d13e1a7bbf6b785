/*
 * Shows the items of an Android Menu as rows in a bottom sheet. The constructor builds everything:
 * it inflates the layout, gives the RecyclerView an adapter that reads the Menu directly, tints
 * each item's icon with the PrimaryButton colour, and hooks dismissal to the listener. The window
 * is set up later, in onCreate, either as fullscreen or with the shared WindowUtils styling.
 * Tapping an enabled row dismisses the sheet and passes that row's MenuItem to the listener's
 * onItemSelected. Every dismissal, including one caused by a tap, also reaches the listener's
 * onDismissed.
 */
package org.belrito.iris.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.redcentric.connect_mobile.R;

import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.util.WindowUtils;

public class BottomSheetMenuDialog extends BottomSheetDialog {

    private Menu menu;
    /**
     * Read in onCreate rather than in the constructor, where it picks either the fullscreen flag
     * or the shared window styling.
     */
    private final boolean fullscreen;

    public BottomSheetMenuDialog(Context context, Menu menu, boolean fullscreen, BottomSheetMenuListener bottomSheetMenuListener) {
        super(context, R.style.BottomSheetDialogTheme);
        this.menu = menu;
        this.fullscreen = fullscreen;

        View contentView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_menu_dialog, null);
        setContentView(contentView);
        RecyclerView recyclerView = contentView.findViewById(R.id.bottom_sheet_recycler_view);
        recyclerView.setLayoutManager(new SquaredLinearLayoutManager(getContext()));
        // The adapter holds this dialog so that each row can dismiss it. Rows are bound at layout
        // time, after the constructor has finished, so they show the icons tinted by the loop
        // below.
        recyclerView.setAdapter(new MenuAdapter(this, menu, bottomSheetMenuListener));

        // Tint the icon of every menu item
        for (int index = 0; index < menu.size(); index++) {
            applyMenuItemIcon(context, menu.getItem(index));
        }


        WindowUtils.styleView(contentView);

        // Notify delegate that dialog has been closed
        setOnDismissListener(dialog -> onDismiss(bottomSheetMenuListener, dialog));
    }

    private static void onDismiss(BottomSheetMenuListener bottomSheetMenuListener, DialogInterface dialog) {
        bottomSheetMenuListener.onDismissed();
    }


    /**
     * Tints one item's icon with the PrimaryButton colour and skips items that have no icon. On
     * Lollipop and later the drawable is tinted in place. Older versions wrap it with
     * DrawableCompat, which can return a different object, so the wrapped drawable is set back on
     * the item.
     */
    private void applyMenuItemIcon(Context context, MenuItem item) {
        @ColorRes int colorRes = getButtonColorRes();
        Drawable drawable = item.getIcon();

        if (drawable != null) {
            // for android 5.0+ use tint feature
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                applyIconTint(item, drawable);
            } else {
                drawable = DrawableCompat.wrap(item.getIcon());

                if (drawable != null) {
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
                    item.setIcon(drawable);
                }
            }
        }
    }

    @ColorInt
    private int getTintColor() {
        // Same colour as the pre-Lollipop branch of applyMenuItemIcon: PrimaryButton, resolved
        // without a theme.
        return getContext().getResources().getColor(getButtonColorRes());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyIconTint(MenuItem item, Drawable drawable) {
        // TargetApi only quiets lint. The runtime check keeps Drawable.setTint from running below
        // Lollipop, even if this method is reached from another path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (drawable != null) {
                drawable.setTint(getTintColor());
                item.setIcon(drawable);
            }
        }
    }



    /**
     * The window is configured here rather than in the constructor. Fullscreen hides the status
     * bar and skips WindowUtils.styleWindow, so the two are mutually exclusive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow();
    }

    private void configureWindow() {
        if (fullscreen) {
            addFullscreenFlag();
        } else {
            WindowUtils.styleWindow(getWindow());
        }
    }

    /**
     * Does nothing when the dialog has no window.
     */
    private void addFullscreenFlag() {
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    /**
     * Shows the menu's items in menu order, one row per item. The Menu is read on every call
     * rather than copied, so the row count is menu.size() at the moment the RecyclerView asks.
     */
    public class MenuAdapter extends RecyclerView.Adapter {
        private BottomSheetDialog dialog;
        private Menu menu;
        private BottomSheetMenuListener listener;

        public MenuAdapter(BottomSheetDialog dialog, Menu menu, BottomSheetMenuListener listener) {
            this.dialog = dialog;
            this.menu = menu;
            this.listener = listener;
        }

        @Override
        public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * The row is inflated with the parent so its layout params apply, but it is not attached,
         * because RecyclerView attaches rows itself.
         */
        public MenuItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bottom_sheet_menu_list_item, parent, false);

            return new MenuItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // This cast holds because onCreateViewHolder only creates MenuItemViewHolder
            // instances.
            bindItemViewHolder((MenuItemViewHolder) holder, position);
        }

        public void bindItemViewHolder(MenuItemViewHolder holder, int position) {
            MenuItem item = menu.getItem(position);
            holder.bind(item);
        }

        @Override
        public int getItemCount() {
            return menu.size();
        }


        /**
         * Each row keeps the MenuItem it was last bound to. A click therefore reports the item
         * currently shown in that row, not the one the row was created for.
         */
        public class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public MenuItem item;
            public ImageView iconView;
            public TextView titleView;

            private View rootView;

            public MenuItemViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                iconView = itemView.findViewById(R.id.imageView);
                titleView = itemView.findViewById(R.id.textView);
                itemView.setBackgroundResource(R.drawable.bottom_sheet_menu_dialog_selector);
                rootView = itemView;
            }

            public void bind(MenuItem item) {
                this.item = item;

                // A disabled row does not deliver taps, so onClick only runs for enabled items.
                // The title colour below marks the same state.
                rootView.setEnabled(item.isEnabled());
                if (item.getIcon() != null)
                    iconView.setImageDrawable(item.getIcon().getCurrent());
                titleView.setText(item.getTitle());

                if (item.isEnabled()) {
                    titleView.setTextColor(getContext().getResources().getColor(R.color.PrimaryContentText));
                } else {
                    titleView.setTextColor(getContext().getResources().getColor(R.color.DimmedText));
                }
            }

            @Override
            public void onClick(View v) {
                // The sheet is closed before the listener acts on the choice. The dismiss listener
                // set in the constructor also reports onDismissed for this close.
                dialog.dismiss();
                listener.onItemSelected(item);
            }
        }
    }

    public interface BottomSheetMenuListener {
        /**
         * Called when {@link BottomSheetMenuDialog} has been dismissed
         */
        void onDismissed();

        /**
         * Called when {@link MenuItem} from {@link BottomSheetMenuDialog} is selected
         *
         * @param item selected menu item
         */
        void onItemSelected(MenuItem item);
    }

    /**
     * The single source of the icon tint colour, used by both the Lollipop path and the older tint
     * path.
     */
    @ColorRes
    private int getButtonColorRes() {
        return R.color.PrimaryButton;
    }
}
