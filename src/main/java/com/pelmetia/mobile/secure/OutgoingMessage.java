package com.pelmetia.mobile.secure;

/**
 * Plain mutable holder. Anything never set stays null, and timestamp stays 0 with the no-argument
 * constructor.
 */
public class OutgoingMessage {
    private String subject;
    private String sender;
    private String messageId;
    private long timestamp;
    private String recipients;
    private String ccRecipients;
    private String bccRecipients;
    private SourceProvider attachments;

    public OutgoingMessage() {}

    /**
     * Package-private. The attachment's source provider is kept here; its stream is opened only
     * when it is read.
     */
    OutgoingMessage(Attachment attachment) {
        this.messageId = attachment.getName();
        this.timestamp = attachment.getSize();
        this.sender = attachment.getMimeType();
        this.attachments = attachment.getSourceProvider();
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSender() {
        return sender;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @SuppressWarnings("unused")
    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    @SuppressWarnings("unused")
    public String getCcRecipients() {
        return ccRecipients;
    }

    public void setCcRecipients(String ccRecipients) {
        this.ccRecipients = ccRecipients;
    }

    @SuppressWarnings("unused")
    public String getBccRecipients() {
        return bccRecipients;
    }

    public void setBccRecipients(String bccRecipients) {
        this.bccRecipients = bccRecipients;
    }
}
