/*
 * Describes an email record mapped to JSON, skipping null fields on output and unknown fields on
 * input. The nested builder collects a policy, a recipient set, a contract URI and the email
 * content, checks all four against null, then fills a new envelope. That envelope gets a fixed
 * version, the current UTC time, and a subject and sender taken from the policy. The builder never
 * sets attachments, so they stay an empty list.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.melletix.k9.Clock;
import com.melletix.k9.helper.Preconditions;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailEnvelope {
    /**
     * build writes this constant into every envelope, so the version field reflects this format
     * rather than any value passed in.
     */
    private static final String VERSION = "1.0.0";

    private String contractUri;
    private String email;
    private HashSet<String> recipients;
    private String senderEmail;
    private String sentDateTime;
    private String subject;
    /**
     * Starts as an empty list rather than null, so NON_NULL inclusion still writes it as an empty
     * array.
     */
    private List<String> attachments = new LinkedList<>();
    private String version;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSentDateTime() {
        return sentDateTime;
    }

    public void setSentDateTime(String sentDateTime) {
        this.sentDateTime = sentDateTime;
    }

    public String getContractUri() {
        return contractUri;
    }

    public void setContractUri(String contractUri) {
        this.contractUri = contractUri;
    }

    public HashSet<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(HashSet<String> recipients) {
        this.recipients = recipients;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @SuppressWarnings("UnusedDeclaration")
    static public class EmailEnvelopeBuilder {

        /**
         * Source of the send time; newInstance uses the system clock, while the package-private
         * constructor accepts any Clock, so a caller in this package can supply a fixed time.
         */
        private final Clock clock;
        private Policy policy;
        private Set<String> emailUsers;
        private String contractUri;
        private String emailTdf;

        public static EmailEnvelopeBuilder newInstance() {
            return new EmailEnvelopeBuilder(Clock.SYSTEM);
        }

        @SuppressWarnings("WeakerAccess")
        EmailEnvelopeBuilder(Clock clock) {
            this.clock = clock;
        }

        public EmailEnvelopeBuilder setPolicy(Policy policy) {
            this.policy = policy;
            return this;
        }

        public EmailEnvelopeBuilder setEmailUsers(Set<String> emailUsers) {
            this.emailUsers = emailUsers;
            return this;
        }

        public EmailEnvelopeBuilder setContractUri(String contractUri) {
            this.contractUri = contractUri;
            return this;
        }

        public EmailEnvelopeBuilder setEmailTdf(String emailTdf) {
            this.emailTdf = emailTdf;
            return this;
        }

        /**
         * Each of the four inputs is checked before the envelope is created. Recipients are copied
         * into a new HashSet, so later changes to the set passed to setEmailUsers do not reach the
         * envelope.
         */
        public EmailEnvelope build() {
            Preconditions.checkNotNull(policy);
            Preconditions.checkNotNull(emailUsers);
            Preconditions.checkNotNull(contractUri);
            Preconditions.checkNotNull(emailTdf);

            EmailEnvelope emailEnvelope = new EmailEnvelope();

            emailEnvelope.setVersion(VERSION);
            emailEnvelope.setSentDateTime(buildSendDateTimeString());
            emailEnvelope.setSubject(policy.getDisplayName());
            emailEnvelope.setSenderEmail(policy.getOwner());
            emailEnvelope.setRecipients(new HashSet<>(emailUsers));
            emailEnvelope.setEmail(emailTdf);
            emailEnvelope.setContractUri(contractUri);

            return emailEnvelope;
        }

        /**
         * Wraps the clock reading in a Joda DateTime, switches it to UTC and renders it as ISO
         * 8601 text, so the stamp carries the UTC offset whatever the device's zone.
         */
        private String buildSendDateTimeString() {
            return new DateTime(clock.now()).withZone(DateTimeZone.UTC).toString();
        }
    }
}
