/*
 * Cursor column indexes follow the array indexes, from id at 0 to folder_id at 13. A column
 * appended at the end therefore keeps every existing position, while an insertion anywhere else
 * shifts them.
 */
package com.pelmetia.mobile.common;

/**
 * Columns of the message-list query on the email provider's {@code account/<uuid>/messages} path.
 * Readers use fixed positions (uid at 1, folder_id at 13), so the order here must not change.
 */
public final class MessageListColumns {
    public static final String[] PROJECTION = {
            "id",
            "uid",
            "internal_date",
            "subject",
            "date",
            "sender_list",
            "to_list",
            "cc_list",
            "read",
            "flagged",
            "answered",
            "forwarded",
            "attachment_count",
            "folder_id",
    };

    private MessageListColumns() {
    }
}
