/*
 * Converts between plain text and HTML. Text is escaped into a pre block with line breaks and
 * links; HTML is parsed with Jsoup and reduced to lines.
 */
package com.melletix.k9.message.html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Plain text to HTML and back.
 */
public final class HtmlConverter {
    private HtmlConverter() {
    }

    /**
     * Escapes the text and keeps its line breaks and runs of spaces; web links become anchors.
     */
    public static String textToHtml(CharSequence text) {
        // Null gives an empty string without the pre wrapper.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 64);
        sb.append("<pre class=\"k9mail\">");
        String s = text.toString();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                // Carriage returns are dropped so a CRLF pair yields a single br.
                case '\r':
                    break;
                case '\n':
                    sb.append("<br>");
                    break;
                default:
                    sb.append(c);
            }
        }
        sb.append("</pre>");
        return linkify(sb.toString());
    }

    private static String linkify(String html) {
        // Wraps http and https URLs in anchors, ending at whitespace, angle brackets or a double
        // quote; a URL right after a quote or equals sign is left alone.
        return html.replaceAll("(?<![\"'=])\\b(https?://[^\\s<>\"]+)", "<a href=\"$1\">$1</a>");
    }

    /** The readable text of an HTML document, one line per block. */
    public static String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        Document document = Jsoup.parse(html);
        // Inserts a literal backslash-n marker because Jsoup's text() collapses real newlines; the
        // marker survives and becomes a newline below.
        document.select("br").append("\\n");
        document.select("p, div, tr, li, h1, h2, h3, h4, h5, h6").prepend("\\n");
        String text = document.text().replace("\\n", "\n");
        // Strips spaces and tabs around line breaks, keeps at most one blank line, e.g. five
        // newlines become two, and trims the ends.
        return text.replaceAll("[ \\t]*\n[ \\t]*", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }
}
