/*
 * Builds the quoted copy of an HTML message for reply or forward and returns it as
 * InsertableHtmlContent. It locates the body element, or wraps the input in a minimal document,
 * and records the body's start and end as insertion points. HEADER style inserts a block of
 * labelled headers at the start. Any other style inserts a reply line with an opening blockquote
 * at the start and the closing tags at the end.
 */
package com.melletix.k9.message.quote;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.res.Resources;
import android.text.Html;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message;
import com.melletix.pelmetia.k9.R;

/**
 * Quotes an HTML message for a reply or forward.
 */
public final class HtmlQuoteCreator {
    /**
     * Matches the whole opening body tag so its end marks where quoted content starts.
     */
    private static final Pattern BODY_START = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_END = Pattern.compile("</body", Pattern.CASE_INSENSITIVE);

    private HtmlQuoteCreator() {
    }

    /**
     * The message's HTML with a quote header and a blockquote (PREFIX) or an original-message
     * block (HEADER) around its body.
     */
    public static InsertableHtmlContent quoteOriginalHtmlMessage(Resources resources, Message originalMessage,
            String messageBody, Account.QuoteStyle quoteStyle) {
        String body = messageBody == null ? "" : messageBody;
        InsertableHtmlContent insertable = new InsertableHtmlContent();

        Matcher start = BODY_START.matcher(body);
        Matcher end = BODY_END.matcher(body);
        StringBuilder content;
        int bodyStart;
        int bodyEnd;
        // Uses the existing body only when both tags are found and the first closing tag follows
        // the opening one; otherwise the whole input, tags included, is wrapped.
        if (start.find() && end.find() && end.start() >= start.end()) {
            content = new StringBuilder(body);
            bodyStart = start.end();
            bodyEnd = end.start();
        } else {
            content = new StringBuilder("<!DOCTYPE html><html><head></head><body>" + body + "</body></html>");
            // Example: a body of <p>Hi</p> gives a header point of 40, the prefix length, and a
            // footer point of 49.
            bodyStart = "<!DOCTYPE html><html><head></head><body>".length();
            bodyEnd = bodyStart + body.length();
        }
        insertable.setQuotedContent(content);
        insertable.setHeaderInsertionPoint(bodyStart);
        insertable.setFooterInsertionPoint(bodyEnd);

        if (quoteStyle == Account.QuoteStyle.HEADER) {
            StringBuilder header = new StringBuilder("<div style='font-size:10.0pt;font-family:\"Tahoma\",\"sans-serif\";"
                    + "padding:3.0pt 0in 0in 0in'>\r\n<hr style='border:none;border-top:solid #E1E1E1 1.0pt'>\r\n");
            // A header line is skipped when its value is null or empty, so a message without Cc or
            // sent date has no such line.
            appendHeader(header, resources, R.string.mailcore_quote_from, Address.toString(originalMessage.getFrom()));
            appendHeader(header, resources, R.string.mailcore_quote_sent, QuoteHeaders.sentDate(originalMessage));
            appendHeader(header, resources, R.string.mailcore_quote_to,
                    Address.toString(originalMessage.getRecipients(Message.RecipientType.TO)));
            appendHeader(header, resources, R.string.mailcore_quote_cc,
                    Address.toString(originalMessage.getRecipients(Message.RecipientType.CC)));
            appendHeader(header, resources, R.string.mailcore_quote_subject, originalMessage.getSubject());
            header.append("</div>\r\n<br>\r\n");
            insertable.insertIntoQuotedHeader(header.toString());
        } else {
            // The reply line is escaped because sender names and dates may contain HTML
            // characters.
            String header = "<div class=\"gmail_quote\">" + Html.escapeHtml(QuoteHeaders.replyHeader(resources, originalMessage))
                    + "<br>\r\n<blockquote class=\"gmail_quote\" style=\"margin: 0pt 0pt 0pt 0.8ex; "
                    + "border-left: 1px solid rgb(204, 204, 204); padding-left: 1ex;\">\r\n";
            insertable.insertIntoQuotedHeader(header);
            // Closes the blockquote and div at the body end, after the original content.
            insertable.insertIntoQuotedFooter("</blockquote></div>");
        }
        return insertable;
    }

    /**
     * Labels come from resources; values are escaped, and each line ends with br and CRLF.
     */
    private static void appendHeader(StringBuilder sb, Resources resources, int labelResource, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append("<b>").append(resources.getString(labelResource)).append("</b> ")
                    .append(Html.escapeHtml(value)).append("<br>\r\n");
        }
    }
}
