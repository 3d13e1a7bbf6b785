/*
 * Keeps the platform QuoteSpan's default stripe colour, because the constructor makes only the
 * implicit no-argument super call, and stores the class string alongside it.
 */
package com.belrito.android.common.span;

/**
 * Marks a blockquote with a stripe in the leading margin. The quote's class attribute is kept with
 * the span.
 */
public class QuoteSpan extends android.text.style.QuoteSpan
{
    private final String cssClass;

    public QuoteSpan(String cssClass)
    {
        this.cssClass = cssClass;
    }
}
