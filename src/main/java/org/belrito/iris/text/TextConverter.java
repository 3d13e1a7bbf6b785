package org.belrito.iris.text;

import android.text.Html;

/** Converts a message body (HTML) to plain text. */
public class TextConverter {

    public static String convert(String text) {
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
