/*
 * Turns message HTML into styled Android text. format sends text of up to 10000 characters through
 * parse, which sanitises it with jsoup against one of two safelists, re-parses the result and
 * walks the body with appendNode. Each element gets a span from createSpan and, for block tags,
 * line breaks from ensureNewLine, while text nodes outside links and code are linkified. Longer
 * text is kept as plain text. format can then mark the first case-insensitive match of
 * highlightText with background, foreground and bold spans.
 */
package com.belrito.android.common.span;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;

import androidx.core.content.ContextCompat;

import com.belrito.android.logging.AppLogger;
import com.belrito.android.common.app.AppManager;
import com.belrito.android.common.util.ThemeProvider;
import com.cisco.uc.Contact;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class MessageSpans
{
    /**
     * Same as SAFELIST plus the spark-mention tag and the three attributes createSpan reads from
     * it. Links keep only href with http, https, mailto or tel, and always get rel="nofollow".
     */
    private static final org.jsoup.safety.Safelist MENTION_SAFELIST = org.jsoup.safety.Safelist
            .none()
            .addTags(new String[]{"spark-mention", "a", "b", "strong", "u", "i", "em", "cite", "dfn", "q", "strike", "ol", "ul", "li", "h1", "h2", "h3", "tt", "code", "pre", "sup", "sub", "br", "p", "blockquote"})
            .addAttributes("a", new String[]{"href"})
            .addAttributes("blockquote", new String[]{"class"})
            .addAttributes("ol", new String[]{"start"})
            .addAttributes("spark-mention", new String[]{"data-object-type", "data-object-id", "data-group-type"})
            .addProtocols("a", "href", new String[]{"http", "https", "mailto", "tel"})
            .addEnforcedAttribute("a", "rel", "nofollow");

    /**
     * Used when mentions are off: clean drops spark-mention tags and keeps only their text.
     */
    private static final org.jsoup.safety.Safelist SAFELIST         = org.jsoup.safety.Safelist
            .none()
            .addTags(new String[]{"a", "b", "strong", "u", "i", "em", "cite", "dfn", "q", "strike", "ol", "ul", "li", "h1", "h2", "h3", "tt", "code", "pre", "sup", "sub", "br", "p", "blockquote"})
            .addAttributes("a", new String[]{"href"})
            .addAttributes("blockquote", new String[]{"class"})
            .addAttributes("ol", new String[]{"start"})
            .addProtocols("a", "href", new String[]{"http", "https", "mailto", "tel"})
            .addEnforcedAttribute("a", "rel", "nofollow");

    private final static String   TAG  = MessageSpans.class.getName();

    /**
     * Builds the attribute text as name="value" with the value inserted as given, e.g. 42 gives
     * data-object-id="42".
     */
    public static String dataObjectIdAttr(String attrValue)
    {
        return "data-object-id=\"" + attrValue + "\"";
    }

    public static String dataGroupTypeAttr(String attrValue)
    {
        return "data-group-type=\"" + attrValue + "\"";
    }

    public static Spannable format(Context context, CharSequence text, boolean mentions, boolean isMine, String highlightText)
    {
        // Texts longer than 10000 characters skip HTML parsing and become a plain SpannableString
        // with their markup left as text.
        Spannable formattedSpannable = text.length() > 10000 ? new SpannableString(text) : parse(context, text, isMine, mentions);
        if (!TextUtils.isEmpty(highlightText))
        {
            // Only the first match is highlighted. Both strings are lowercased for the search, and
            // the spans run from that start for highlightText's length, e.g. highlighting "Bob" in
            // "Hi bob" covers 3 to 6.
            String formattedText = formattedSpannable.toString().toLowerCase();
            String htLower = highlightText.toLowerCase();
            int start = formattedText.indexOf(htLower);
            if (start >= 0)
            {
                ThemeProvider themeProvider = AppManager.getInstance().getThemeProvider();
                int bgColor = ContextCompat.getColor(context, android.R.color.holo_blue_dark);
                formattedSpannable.setSpan(new BackgroundColorSpan(bgColor), start, start + highlightText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formattedSpannable.setSpan(new ForegroundColorSpan(themeProvider.getHighlightTextColor(context)), start, start + highlightText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                formattedSpannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + highlightText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return formattedSpannable;
    }

    private static void addLinks(SpannableString spannable, int flags)
    {
        try
        {
            // Any exception is logged and the text stays without links, so one text node cannot
            // fail the whole message.
            Linkify.addLinks(spannable, flags);
        }
        catch (Exception e)
        {
            AppLogger.error(TAG, "An error occurred trying to add links to Spannable text", e);
        }
    }

    /**
     * keepMentions selects the safelist that keeps mentions. The text is sanitised first and the
     * result parsed again, so only allowed tags and attributes reach createSpan.
     */
    private static Spannable parse(Context context, CharSequence text, boolean isMine, boolean keepMentions)
    {
        org.jsoup.safety.Safelist safelist = keepMentions ? MENTION_SAFELIST : SAFELIST;
        String sanitizedText = org.jsoup.Jsoup.clean(text.toString(), "", safelist, new Document.OutputSettings().prettyPrint(false));
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Document root = org.jsoup.Jsoup.parse(sanitizedText);
        root.outputSettings(new Document.OutputSettings().prettyPrint(false));
        // Starts at body with linking on; descendants inherit the flag until a pre, code or a
        // element turns it off.
        appendNode(context, root.body(), builder, isMine, true);
        // Block tags can leave trailing blank lines; they are removed here before the copy.
        trimTrailingNewlines(builder);
        SpannableString ss = new SpannableString(builder);
        // Each ClickableSpan, such as URLSpan or PersonMentionSpan, is set on the new
        // SpannableString over the same range with flags 0.
        ClickableSpan[] spans = builder.getSpans(0, builder.length(), ClickableSpan.class);
        for (ClickableSpan span : spans)
        {
            int end = builder.getSpanEnd(span);
            ss.setSpan(span, builder.getSpanStart(span), end, 0);
        }

        return ss;
    }

    private static void appendNode(Context context, Node node, SpannableStringBuilder builder, boolean isMine,
                                   boolean linkableText)
    {
        // createSpan runs before the children are appended, so text it adds (a line break, a list
        // bullet, the newline for br) lands ahead of the content. spanStart is read afterwards, so
        // that prefix stays outside the span.
        Object span = createSpan(context, node, builder, isMine);

        int spanStart = builder.length();
        boolean linkText = linkableText;
        // Text inside pre, code or a is not linkified; linkText is passed down to every
        // descendant.
        if (linkableText && ("pre".equalsIgnoreCase(node.nodeName()) || "code".equalsIgnoreCase(node.nodeName())
                || "a".equalsIgnoreCase(node.nodeName())))
        {
            linkText = false;
        }

        for (Node child : node.childNodes())
        {
            appendNode(context, child, builder, isMine, linkText);
        }

        if (node instanceof TextNode)
        {
            // Only text nodes add characters of their own; an element's text comes from its
            // children, appended in the loop above.
            SpannableString ss = new SpannableString(((TextNode) node).text());
            if (linkText)
            {
                addLinks(ss, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }

            builder.append(ss);
        }

        applySpan(node, span, builder, spanStart, builder.length());
    }

    private static void applySpan(Node node, Object span, SpannableStringBuilder builder, int start, int end)
    {
        if (span != null)
        {
            // A span over an empty range is skipped, e.g. an empty b element adds no StyleSpan.
            if (start != end)
            {
                builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Make sure paragraphs, headings and lists end on a new line
        String tag = node.nodeName();
        // Runs after the children, so p, blockquote, ol and ul get a break both before (from
        // createSpan) and after their content, while h1 to h3 get one only after.
        if ("p".equalsIgnoreCase(tag) || "blockquote".equalsIgnoreCase(tag) || "h1".equalsIgnoreCase(tag)
                || "h2".equalsIgnoreCase(tag) || "h3".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag)
                || "ul".equalsIgnoreCase(tag))
        {
            ensureNewLine(builder);
        }
    }

    private static Object createSpan(Context context, Node node, SpannableStringBuilder builder, boolean isMine)
    {
        String tag = node.nodeName();
        // A spark-mention whose object type is neither person nor groupMention, or an a element
        // whose href fails isSafeUrl, falls through and gets no span; its text is still appended.
        if ("spark-mention".equalsIgnoreCase(tag))
        {
            if ("person".equals(node.attr("data-object-type")))
            {
                Contact contact = AppManager.getInstance().findContact(node.attr("data-object-id"));
                return new PersonMentionSpan(context, contact, isMine);
            }
            if ("groupMention".equals(node.attr("data-object-type")))
            {
                return new GroupMentionSpan(context, node.attr("data-group-type"), isMine, false);
            }
        }
        else if ("a".equalsIgnoreCase(tag) && isSafeUrl(node.attr("href")))
        {
            return new URLSpan(node.attr("href"));
        }
        else if ("b".equalsIgnoreCase(tag) || "strong".equalsIgnoreCase(tag))
        {
            return new StyleSpan(Typeface.BOLD);
        }
        else if ("i".equalsIgnoreCase(tag) || "em".equalsIgnoreCase(tag) || "cite".equalsIgnoreCase(tag)
                || "dfn".equalsIgnoreCase(tag) || "q".equalsIgnoreCase(tag))
        {
            return new StyleSpan(Typeface.ITALIC);
        }
        else if ("strike".equalsIgnoreCase(tag))
        {
            return new StrikethroughSpan();
        }
        else if ("big".equalsIgnoreCase(tag))
        {
            return new RelativeSizeSpan(1.25f);
        }
        else if ("small".equalsIgnoreCase(tag))
        {
            return new RelativeSizeSpan(0.8f);
        }
        else if ("h1".equalsIgnoreCase(tag))
        {
            return new RelativeSizeSpan(2.0f);
        }
        else if ("h2".equalsIgnoreCase(tag))
        {
            return new RelativeSizeSpan(1.5f);
        }
        else if ("h3".equalsIgnoreCase(tag))
        {
            return new RelativeSizeSpan(1.25f);
        }
        else if ("tt".equalsIgnoreCase(tag) || "code".equalsIgnoreCase(tag))
        {
            return new TypefaceSpan("monospace");
        }
        else if ("pre".equalsIgnoreCase(tag))
        {
            // pre starts on a new line but adds none after, unlike the tags handled in applySpan.
            ensureNewLine(builder);
            return new TypefaceSpan("monospace");
        }
        else if ("u".equalsIgnoreCase(tag))
        {
            return new UnderlineSpan();
        }
        else if ("sup".equalsIgnoreCase(tag))
        {
            return new SuperscriptSpan();
        }
        else if ("sub".equalsIgnoreCase(tag))
        {
            return new SubscriptSpan();
        }
        else if ("br".equalsIgnoreCase(tag))
        {
            // br appends its newline directly and returns no span.
            builder.append('\n');
        }
        else if ("ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag))
        {
            ensureNewLine(builder);
        }
        else if ("p".equalsIgnoreCase(tag))
        {
            ensureNewLine(builder);
        }
        else if ("blockquote".equalsIgnoreCase(tag))
        {
            ensureNewLine(builder);
            // The class attribute, kept by both safelists, is handed to QuoteSpan.
            return new QuoteSpan(node.attr("class"));
        }
        else if ("li".equalsIgnoreCase(tag))
        {
            // li writes its tab and its bullet or number into the builder and returns no span.
            appendListItem(node, builder);
        }

        return null;
    }

    private static boolean isSafeUrl(String url)
    {
        return (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:")
                || url.toLowerCase().startsWith("tel:") || url.toLowerCase().startsWith("mailto:"));
    }

    private static void appendListItem(Node node, SpannableStringBuilder builder)
    {
        // The list type comes from the parent: ol gives numbers, anything else gives a bullet.
        Node parent = node.parent();
        boolean numberedList = "ol".equalsIgnoreCase(parent.nodeName());

        int start = 1;
        // An empty or non-numeric start attribute counts from 1; a valid one such as start="3"
        // numbers the first item 3.
        if (parent.attr("start").length() > 0)
        {
            try
            {
                start = Integer.parseInt(parent.attr("start").trim());
            }
            catch (NumberFormatException e)
            {
                start = 1;
            }
        }

        int num = listIndex(node) + start;
        // The first child starts with a tab and no newline, and later items begin on a new line;
        // e.g. the second li of an ol with start="3", with no other nodes between items, appends a
        // newline, a tab and "4. ".
        if (num == start)
        {
            builder.append("\t");
        }
        else
        {
            builder.append("\n\t");
        }

        if (numberedList)
        {
            builder.append(num + ". ");
        }
        else
        {
            builder.append("\u2022 ");
        }
    }

    /**
     * Zero-based position of the node among the children of node.parent(), matched by siblingIndex().
     * Without a match it ends at the child count minus one.
     */
    private static int listIndex(Node node)
    {
        // Counts every child node of the parent, text nodes included.
        int index = -1;
        for (int i = 0; i < node.parent().childNodeSize(); ++i)
        {
            index += 1;
            if (node.parent().childNode(i).siblingIndex() == node.siblingIndex())
            {
                break;
            }
        }

        return index;
    }

    private static void ensureNewLine(SpannableStringBuilder builder)
    {
        int len = builder.length();
        // An empty builder gets nothing, so a message never begins with blank lines. Otherwise a
        // missing line end becomes a blank line: "abc" gets two newlines appended, while "abc"
        // followed by one newline is left alone.
        if (len >= 1)
        {
            if (builder.charAt(len - 1) != '\n')
            {
                builder.append("\n\n");
            }
        }
    }

    private static void trimTrailingNewlines(SpannableStringBuilder builder)
    {
        // Walks back over trailing newlines, e.g. "abc" plus two newlines stops at index 2 and
        // deletes from 3 to the end; text made only of newlines is emptied.
        int i = builder.length() - 1;
        while (i >= 0 && builder.charAt(i) == '\n')
        {
            i--;
        }
        if (i != builder.length() - 1)
        {
            builder.delete(i + 1, builder.length());
        }
    }
}
