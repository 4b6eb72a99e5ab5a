/*
 * Builds the plain-text quote of a message for reply or forward, with CRLF line endings
 * throughout. HEADER style puts an original-message line and the non-empty headers above the
 * unchanged body. Any other style writes a reply line and prefixes each body line.
 */
package com.melletix.k9.message.quote;

import android.content.res.Resources;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message;
import com.melletix.pelmetia.k9.R;

/**
 * Quotes a plain-text message for a reply or forward.
 */
public class TextQuoteCreator {
    private final Resources resources;

    public TextQuoteCreator(Resources resources) {
        this.resources = resources;
    }

    /**
     * PREFIX: a "wrote:" line and every line prefixed; HEADER: an original-message block with
     * the message's headers above the unchanged text.
     */
    public String quoteOriginalTextMessage(Message originalMessage, String messageBody, Account.QuoteStyle quoteStyle,
            String prefix) {
        String body = messageBody == null ? "" : messageBody;
        StringBuilder sb = new StringBuilder(body.length() + 256);
        if (quoteStyle == Account.QuoteStyle.HEADER) {
            sb.append("\r\n").append(resources.getString(R.string.mailcore_original_message)).append("\r\n");
            appendHeader(sb, R.string.mailcore_quote_from, Address.toString(originalMessage.getFrom()));
            appendHeader(sb, R.string.mailcore_quote_sent, QuoteHeaders.sentDate(originalMessage));
            appendHeader(sb, R.string.mailcore_quote_to, Address.toString(originalMessage.getRecipients(Message.RecipientType.TO)));
            appendHeader(sb, R.string.mailcore_quote_cc, Address.toString(originalMessage.getRecipients(Message.RecipientType.CC)));
            appendHeader(sb, R.string.mailcore_quote_subject, originalMessage.getSubject());
            sb.append("\r\n").append(body);
        } else {
            // A null prefix falls back to the account default.
            String quotePrefix = prefix != null ? prefix : Account.DEFAULT_QUOTE_PREFIX;
            sb.append(QuoteHeaders.replyHeader(resources, originalMessage)).append("\r\n");
            // The -1 limit keeps trailing empty strings, so "a\nb\n" gives three quoted lines, the
            // last being only the prefix.
            for (String line : body.split("\r?\n", -1)) {
                // A space separates prefix and line unless the line is empty or the prefix ends in
                // a space, e.g. ">" with "hi" gives "> hi", and with an empty line gives ">".
                sb.append(quotePrefix).append(line.isEmpty() || quotePrefix.endsWith(" ") ? "" : " ").append(line).append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Skips null or empty values so missing headers leave no bare label.
     */
    private void appendHeader(StringBuilder sb, int labelResource, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(resources.getString(labelResource)).append(' ').append(value).append("\r\n");
        }
    }
}
