/*
 * Lists folder roles and converts them to and from the lower-case text stored in the database.
 */
package com.melletix.k9.mailstore;

/**
 * The role of a folder. Stored lower-case in the "type" column of the folders table.
 */
public enum FolderType {
    REGULAR, INBOX, OUTBOX, DRAFTS, SENT, TRASH, SPAM, ARCHIVE;

    public String toDatabaseValue() {
        return name().toLowerCase(java.util.Locale.US);
    }

    /**
     * Reading is case-insensitive and never throws: null or an unknown value gives REGULAR, while
     * "trash" and "TRASH" both give TRASH.
     */
    public static FolderType fromDatabaseValue(String value) {
        if (value == null) {
            return REGULAR;
        }
        try {
            return valueOf(value.toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException e) {
            return REGULAR;
        }
    }
}
