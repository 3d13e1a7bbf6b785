/*
 * An abstract contract that a concrete theme fills in: two methods style views in place, one
 * supplies the call icon, and the rest return colour ints. The colour getters take a Context so
 * that an implementation can resolve resources against the caller's theme. The view-styling
 * methods can use the view's own context instead.
 */
package com.belrito.android.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.EditText;

/**
 * The colours and styling the chat screens take from the app.
 */
public abstract class ChatTheme
{
    public abstract void styleEditText(EditText editText);

    public abstract void styleButton(Button button);

    public abstract Drawable getCallIcon();

    public abstract int getContentBackgroundColor(Context context);

    public abstract int getPrimaryContentTextColor(Context context);

    public abstract int getSecondaryContentTextColor(Context context);

    public abstract int getTertiaryContentTextColor(Context context);

    public abstract int getDimmedTextColor(Context context);

    public abstract int getChatBackgroundColor(Context context);

    public abstract int getIncomingBalloonColor(Context context);

    public abstract int getOutgoingBalloonColor(Context context);

    public abstract int getPrimaryTextColor(Context context);

    public abstract int getPrimaryButtonColor(Context context);

    public abstract int getPrimaryBackgroundColor(Context context);

    public abstract int getSeparatorColor(Context context);

    public abstract int getSymbolicOrangeColor(Context context);
}
