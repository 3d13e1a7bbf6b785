/*
 * Clickable span for a person mention that draws the covered text in the theme's mention colour
 * and fake bold.
 */
package com.belrito.android.common.span;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.belrito.android.common.app.AppManager;
import com.cisco.uc.Contact;

public class PersonMentionSpan extends ClickableSpan
{
    private final Contact     contact;
    private final int         color;

    public PersonMentionSpan(Context context, Contact contact, boolean isMine)
    {
        this.contact = contact;
        this.color = AppManager.getInstance().getThemeProvider().getMentionColor(context);
    }

    /**
     * Overrides ClickableSpan's drawing without calling super, so the text gets no default link
     * colour or underline.
     */
    @Override
    public void updateDrawState(TextPaint paint)
    {
        paint.setColor(color);
        paint.setFakeBoldText(true);
    }

    /**
     * Tapping does nothing; being a ClickableSpan is what makes parse carry this span over to the
     * returned text.
     */
    @Override
    public void onClick(View v)
    {
    }
}
