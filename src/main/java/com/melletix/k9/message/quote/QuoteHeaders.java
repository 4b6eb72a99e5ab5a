/*
 * Formats the sender, sent date and reply line used by both quote creators. When data is missing
 * it falls back to an unknown-sender string and to a reply format without a date.
 */
package com.melletix.k9.message.quote;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.res.Resources;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message;
import com.melletix.pelmetia.k9.R;

/**
 * Header lines written above a quoted message.
 */
final class QuoteHeaders {
    private QuoteHeaders() {
    }

    static String sender(Resources resources, Message message) {
        Address[] from = message.getFrom();
        return from.length > 0 ? Address.toString(from) : resources.getString(R.string.mailcore_unknown_sender);
    }

    /**
     * Null when the message has no sent date, which callers use to skip or switch format;
     * otherwise long date and time in the device locale.
     */
    static String sentDate(Message message) {
        Date sentDate = message.getSentDate();
        if (sentDate == null) {
            return null;
        }
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault()).format(sentDate);
    }

    /** "On &lt;date&gt;, &lt;sender&gt; wrote:" */
    static String replyHeader(Resources resources, Message message) {
        String date = sentDate(message);
        String sender = sender(resources, message);
        // Picks the dated format when a date exists; a message without one gets the wording with
        // only the sender.
        return date != null ? resources.getString(R.string.mailcore_quote_header_format, date, sender)
                : resources.getString(R.string.mailcore_quote_header_no_date_format, sender);
    }
}
