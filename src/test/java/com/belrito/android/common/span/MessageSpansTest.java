/*
 * Checks that MessageSpans.format turns message HTML into a Spannable whose text and spans match
 * the tags: block layout, inline styles, mentions, allowed links, list numbering, search
 * highlighting, and the plain result for very long input. Each test formats one string with the
 * Robolectric application context and inspects the result. The spanAt helper accepts a span only
 * when it covers exactly one substring. The third argument switches mention spans on, and the last
 * is the text to highlight.
 */
package com.belrito.android.common.span;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import androidx.core.content.ContextCompat;

import com.redcentric.connect_mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageSpansTest
{
    /**
     * The Robolectric application supplies the resources whose colours the highlight assertions
     * compare against.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The one span of the type covering exactly the first occurrence of part, or null. */
    private static <T> T spanAt(Spannable s, String part, Class<T> type)
    {
        // Only the first occurrence is looked at. If part is missing, i is -1 and no span can
        // start there, so the lookup yields null.
        int i = s.toString().indexOf(part);
        T[] spans = s.getSpans(i, i + part.length(), type);
        // Requiring exactly one span with exact bounds makes the lookup fail on a span that spills
        // onto neighbouring text or on two overlapping spans of the type. Assertions that call a
        // method on the result then throw NullPointerException instead of passing.
        return spans.length == 1 && s.getSpanStart(spans[0]) == i && s.getSpanEnd(spans[0]) == i + part.length() ? spans[0] : null;
    }

    @Test
    public void formatsMessageHtmlIntoStyledText()
    {
        // Mentions are on here. The trailing two br tags must not leave newlines at the end of the
        // text.
        Spannable s = MessageSpans.format(context, "<h1>Title</h1><p><b>bold</b> <u>under</u> <code>x()</code></p>"
                + "<blockquote class=\"reply\">quoted</blockquote>"
                + "<p>Hi <spark-mention data-object-type=\"person\" data-object-id=\"42\">Ann</spark-mention> "
                + "<spark-mention data-object-type=\"groupMention\" data-group-type=\"all\">@all</spark-mention></p><br><br>",
                true, false, null);

        // The h1, p and blockquote blocks are separated by one blank line each, and nothing
        // follows "@all".
        assertEquals("Title\n\nbold under x()\n\nquoted\n\nHi Ann @all", s.toString());
        // The heading is scaled by exactly 2.0; the delta of 0 allows no rounding.
        assertEquals(2.0f, spanAt(s, "Title", RelativeSizeSpan.class).getSizeChange(), 0f);
        assertEquals(Typeface.BOLD, spanAt(s, "bold", StyleSpan.class).getStyle());
        assertTrue(spanAt(s, "under", UnderlineSpan.class) != null);
        // Code is marked with a monospace TypefaceSpan rather than a StyleSpan.
        assertEquals("monospace", spanAt(s, "x()", TypefaceSpan.class).getFamily());
        assertTrue(spanAt(s, "quoted", QuoteSpan.class) != null);
        assertTrue(spanAt(s, "Ann", PersonMentionSpan.class) != null);
        assertTrue(spanAt(s, "@all", GroupMentionSpan.class) != null);

        // without mentions the tags are dropped and their text stays plain
        Spannable plain = MessageSpans.format(context, "Hi <spark-mention data-object-type=\"person\">Ann</spark-mention>", false, false, null);
        assertEquals("Hi Ann", plain.toString());
        assertEquals(0, plain.getSpans(0, plain.length(), PersonMentionSpan.class).length);
    }

    @Test
    public void linksOnlyForAllowedProtocolsAndAutoLinksOutsideCode()
    {
        // Only the https, mailto and tel anchors may keep their links. Bare www text is linked
        // automatically, but not inside code.
        Spannable s = MessageSpans.format(context, "<a href=\"https://a.example\">web</a> <a href=\"javascript:alert(1)\">js</a> "
                + "<a href=\"ftp://b.example/f\">ftp</a> <a href=\"mailto:x@a.example\">mail</a> "
                + "<a href=\"tel:+441234\">tel</a> www.example.com <code>www.example.org</code>", false, false, null);

        assertEquals("https://a.example", spanAt(s, "web", URLSpan.class).getURL());
        assertEquals("mailto:x@a.example", spanAt(s, "mail", URLSpan.class).getURL());
        assertEquals("tel:+441234", spanAt(s, "tel", URLSpan.class).getURL());
        // The anchors are dropped for the javascript and ftp schemes while their text stays.
        assertEquals(null, spanAt(s, "js", URLSpan.class));
        assertEquals(null, spanAt(s, "ftp", URLSpan.class));
        assertTrue(spanAt(s, "www.example.com", URLSpan.class) != null);
        assertEquals(null, spanAt(s, "www.example.org", URLSpan.class));
    }

    @Test
    public void listItemsGetBulletsOrNumbersFromStart()
    {
        // With start="3" the items count 3, 4, 5; each item begins with a tab. The bullet list
        // uses U+2022, and the two lists are separated by a blank line.
        assertEquals("\t3. a\n\t4. b\n\t5. c\n\n\t\u2022 x\n\t\u2022 y",
                MessageSpans.format(context, "<ol start=\"3\"><li>a</li><li>b</li><li>c</li></ol><ul><li>x</li><li>y</li></ul>",
                        false, false, null).toString());
        // A start that is not a number falls back to counting from 1.
        assertEquals("\t1. a\n\t2. b",
                MessageSpans.format(context, "<ol start=\"x\"><li>a</li><li>b</li></ol>", false, false, null).toString());
    }

    @Test
    public void highlightsFirstMatchAndLeavesLongTextPlain()
    {
        // The query "BOB" matches "bob" case-insensitively in the text "Hi bob, bob". The first
        // match spans 3 to 6 even though it sits inside a b tag, and the second spans 8 to 11.
        Spannable s = MessageSpans.format(context, "Hi <b>bob</b>, bob", false, false, "BOB");
        BackgroundColorSpan[] first = s.getSpans(3, 6, BackgroundColorSpan.class);
        assertEquals(1, first.length);
        assertEquals(3, s.getSpanStart(first[0]));
        assertEquals(6, s.getSpanEnd(first[0]));
        // A highlight sets both a holo_blue_dark background and the HighlightText foreground over
        // the same range.
        assertEquals(ContextCompat.getColor(context, android.R.color.holo_blue_dark), first[0].getBackgroundColor());
        assertEquals(ContextCompat.getColor(context, R.color.HighlightText),
                s.getSpans(3, 6, ForegroundColorSpan.class)[0].getForegroundColor());
        // Only the first match is highlighted, so the second "bob" has no background.
        assertEquals(0, s.getSpans(8, 11, BackgroundColorSpan.class).length);

        StringBuilder longText = new StringBuilder("<b>");
        // The builder grows by 5 from a length of 3 and stops at the first length above 10000,
        // that is 3 + 5 × 2000 = 10003.
        while (longText.length() <= 10000)
        {
            longText.append("word ");
        }
        // format accepts any CharSequence, so the builder is passed directly.
        Spannable plain = MessageSpans.format(context, longText, false, false, null);
        // Above the length limit the input is returned unparsed: "<b>" stays as literal text and
        // no span of any type is attached.
        assertTrue(plain.toString().startsWith("<b>word"));
        assertEquals(0, plain.getSpans(0, plain.length(), Object.class).length);
    }
}
