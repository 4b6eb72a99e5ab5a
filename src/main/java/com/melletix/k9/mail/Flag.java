/*
 * Flags held in each Message's EnumSet: the standard states from DELETED to FORWARDED, plus
 * X_-prefixed states for download and send status.
 */
package com.melletix.k9.mail;

/**
 * Message flags. The names are stored in the "flags" column of the message database (comma
 * separated), so they must not be renamed.
 */
public enum Flag {
    DELETED,
    SEEN,
    ANSWERED,
    FLAGGED,
    DRAFT,
    FORWARDED,

    X_DOWNLOADED_FULL,
    /** The message was only partially downloaded (body truncated by the server). */
    X_DOWNLOADED_PARTIAL,
    /** Sending this message failed. */
    X_SEND_FAILED
}
