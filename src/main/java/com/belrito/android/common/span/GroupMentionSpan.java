/*
 * Character style for group mentions that draws the covered text in the theme's mention colour and
 * fake bold, with the colour fixed when the span is created.
 */
package com.belrito.android.common.span;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import com.belrito.android.common.app.AppManager;

public class GroupMentionSpan extends CharacterStyle implements UpdateAppearance
{
    /**
     * Group type values; MessageSpans passes the data-group-type attribute of a groupMention to
     * the constructor as groupType.
     */
    public static String ALL = "all";
    public static String HERE = "here";

    private String   groupType;
    private int      color;

    public GroupMentionSpan(Context context, String groupType, boolean isMine, boolean isExperimental)
    {
        this.groupType = groupType;
        this.color = AppManager.getInstance().getThemeProvider().getMentionColor(context);
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        paint.setColor(color);
        paint.setFakeBoldText(true);
    }
}
