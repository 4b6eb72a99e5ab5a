/*
 * Holds a quoted HTML document plus two offsets into it, so text can be added at the quote's start
 * and end without searching the markup again. Header inserts shift the footer offset so it keeps
 * pointing at the same place.
 */
package com.melletix.k9.message.quote;

import java.io.Serializable;

/**
 * A quoted HTML message with insertion points at the start of the quote (after the document
 * head) and at its end (before the closing tags).
 */
public class InsertableHtmlContent implements Serializable {
    private static final long serialVersionUID = 1L;

    private int headerInsertionPoint = 0;
    private int footerInsertionPoint = 0;
    /**
     * Replaced by setQuotedContent; inserts then change the builder the caller passed in.
     */
    private StringBuilder quotedContent = new StringBuilder();

    public void setQuotedContent(StringBuilder content) {
        this.quotedContent = content;
    }

    /** Inserts text at the start of the quote (after the document head). */
    public void insertIntoQuotedHeader(String content) {
        // The header point never moves, so a later header insert lands before an earlier one; the
        // footer point moves by the inserted length.
        quotedContent.insert(headerInsertionPoint, content);
        footerInsertionPoint += content.length();
    }

    /** Inserts text at the end of the quote (before the closing tags). */
    public void insertIntoQuotedFooter(String content) {
        quotedContent.insert(footerInsertionPoint, content);
        // Advancing the footer point makes repeated footer inserts appear in call order.
        footerInsertionPoint += content.length();
    }

    public void setHeaderInsertionPoint(int headerInsertionPoint) {
        this.headerInsertionPoint = headerInsertionPoint;
    }

    public void setFooterInsertionPoint(int footerInsertionPoint) {
        // Set offsets after the content; nothing checks they lie within it or that header precedes
        // footer.
        this.footerInsertionPoint = footerInsertionPoint;
    }

    /** The whole document. */
    @Override
    public String toString() {
        return quotedContent.toString();
    }
}
