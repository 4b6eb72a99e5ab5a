package com.melletix.k9.message.quote;

import java.io.Serializable;

/**
 * A quoted HTML message with places where the user's text goes: before the quote (reply on
 * top) or after it (reply below).
 */
public class InsertableHtmlContent implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum InsertionLocation {
        BEFORE_QUOTE, AFTER_QUOTE
    }

    private int headerInsertionPoint = 0;
    private int footerInsertionPoint = 0;
    private StringBuilder quotedContent = new StringBuilder();
    private StringBuilder userContent = new StringBuilder();
    private InsertionLocation insertionLocation = InsertionLocation.BEFORE_QUOTE;

    public void setQuotedContent(StringBuilder content) {
        this.quotedContent = content;
    }

    public String getQuotedContent() {
        return quotedContent.toString();
    }

    /** Inserts text at the start of the quote (after the document head). */
    public void insertIntoQuotedHeader(String content) {
        quotedContent.insert(headerInsertionPoint, content);
        footerInsertionPoint += content.length();
    }

    /** Inserts text at the end of the quote (before the closing tags). */
    public void insertIntoQuotedFooter(String content) {
        quotedContent.insert(footerInsertionPoint, content);
        footerInsertionPoint += content.length();
    }

    public void clearQuotedContent() {
        quotedContent.setLength(0);
        headerInsertionPoint = 0;
        footerInsertionPoint = 0;
    }

    public void setHeaderInsertionPoint(int headerInsertionPoint) {
        this.headerInsertionPoint = headerInsertionPoint;
    }

    public int getHeaderInsertionPoint() {
        return headerInsertionPoint;
    }

    public void setFooterInsertionPoint(int footerInsertionPoint) {
        this.footerInsertionPoint = footerInsertionPoint;
    }

    public int getFooterInsertionPoint() {
        return footerInsertionPoint;
    }

    public void setUserContent(String content) {
        userContent = new StringBuilder(content);
    }

    public void setInsertionLocation(InsertionLocation insertionLocation) {
        this.insertionLocation = insertionLocation;
    }

    public InsertionLocation getInsertionLocation() {
        return insertionLocation;
    }

    /** The whole document: the user's text placed before or after the quote. */
    @Override
    public String toString() {
        int insertionPoint = insertionLocation == InsertionLocation.BEFORE_QUOTE ? headerInsertionPoint : footerInsertionPoint;
        StringBuilder result = new StringBuilder(quotedContent);
        result.insert(insertionPoint, userContent.toString());
        return result.toString();
    }
}
