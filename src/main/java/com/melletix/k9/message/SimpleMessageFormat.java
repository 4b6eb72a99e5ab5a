/*
 * Selects which body representation a caller asks for: plain text or HTML.
 */
package com.melletix.k9.message;

/**
 * Format of a message body: plain text or HTML.
 */
public enum SimpleMessageFormat {
    TEXT,
    HTML
}
