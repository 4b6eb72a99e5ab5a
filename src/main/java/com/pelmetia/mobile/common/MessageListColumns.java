package com.pelmetia.mobile.common;

/**
 * Columns of the message-list query on the email provider's {@code account/<uuid>/messages} path.
 * Readers use fixed positions, so the order here must not change.
 */
public final class MessageListColumns {
    public static final int ID = 0;
    public static final int UID = 1;
    public static final int INTERNAL_DATE = 2;
    public static final int SUBJECT = 3;
    public static final int DATE = 4;
    public static final int SENDER_LIST = 5;
    public static final int TO_LIST = 6;
    public static final int CC_LIST = 7;
    public static final int READ = 8;
    public static final int FLAGGED = 9;
    public static final int ANSWERED = 10;
    public static final int FORWARDED = 11;
    public static final int ATTACHMENT_COUNT = 12;
    public static final int FOLDER_ID = 13;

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
