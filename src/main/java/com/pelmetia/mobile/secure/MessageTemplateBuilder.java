/*
 * Collects named values in one map that Mustache templates read, then renders them to text with
 * CRLF line endings. Setters fill the map and return the builder for chaining. renderReply and
 * renderForward run the map through the reply or forward template to build a quoted chain entry.
 * renderSecureMessage needs a message UUID and link, packs them into a Base64 JSON metadata value
 * and renders the container template. Every render reads the same map, so values set before one
 * render are still there for the next.
 */
package com.pelmetia.mobile.secure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melletix.k9.mail.filter.Base64;
import com.samskivert.mustache.Template;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.common.JsonMapper;
import com.pelmetia.mobile.template.TemplateLoader;

@SuppressWarnings("WeakerAccess")
class MessageTemplateBuilder {
    /**
     * Keys are the template variable names; setting a key twice keeps only the last value.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * The same list object sits under previousMessages, so repeated addPreviousMessages calls add
     * to it rather than replace it.
     */
    private final List<SecureMessage> previousMessageList = new ArrayList<>();
    private final TemplateLoader templateLoader;
    private final JsonMapper serializer;

    public static MessageTemplateBuilder create(TemplateLoader templateLoader) {
        JsonMapper messageSerializer = new JsonMapper();
        return new MessageTemplateBuilder(templateLoader, messageSerializer);
    }

    private MessageTemplateBuilder(TemplateLoader templateLoader, JsonMapper serializer) {
        this.templateLoader = templateLoader;
        this.serializer = serializer;
    }

    public MessageTemplateBuilder setMessageId(int messageId) {
        // Stored as text, so 3 becomes "3".
        values.put("messageId", Integer.toString(messageId));
        return this;
    }

    public MessageTemplateBuilder setReadableDateTime(String readableDateTime) {
        values.put("readableDateTimeStamp", readableDateTime);
        return this;
    }

    public MessageTemplateBuilder setSenderName(String senderName) {
        values.put("senderName", senderName);
        return this;
    }

    public MessageTemplateBuilder setSenderAddress(String senderAddress) {
        values.put("senderAddress", senderAddress);
        return this;
    }

    public MessageTemplateBuilder setSecureMessage(String secureMessage) {
        values.put("secureMessage", secureMessage);
        return this;
    }

    public MessageTemplateBuilder setMessageUuid(String messageUuid) {
        values.put("messageUUID", messageUuid);
        return this;
    }

    public MessageTemplateBuilder setRcaLink(String rcaLink) {
        values.put("rcaLink", rcaLink);
        return this;
    }

    public MessageTemplateBuilder setEmailSubject(String emailSubject) {
        values.put("emailSubject", emailSubject);
        return this;
    }

    public MessageTemplateBuilder setToRecipients(String toRecipients) {
        values.put("messageToRecipients", toRecipients);
        return this;
    }

    public MessageTemplateBuilder setCcRecipients(String ccRecipients) {
        values.put("messageCCRecipients", ccRecipients);
        return this;
    }

    public MessageTemplateBuilder addPreviousMessages(List<SecureMessage> messageList) {
        // A null list leaves the map unchanged; renderSecureMessage still puts the empty list in
        // later.
        if (messageList != null) {
            previousMessageList.addAll(messageList);
            values.put("previousMessages", previousMessageList);
        }

        return this;
    }

    public MessageTemplateBuilder setUnsecuredHtml(String unsecuredHtml) {
        values.put("unsecuredMessageHtml", unsecuredHtml);
        return this;
    }

    public MessageTemplateBuilder setWelcomeMessage(String welcomeMessage) {
        // Null is ignored, so a value set earlier stays.
        if (welcomeMessage != null) {
            values.put("welcomeMessage", welcomeMessage);
        }

        return this;
    }

    public MessageTemplateBuilder setSearchTokens(String searchTokens) {
        if (searchTokens != null) {
            values.put("searchTokens", searchTokens);
        }

        return this;
    }

    public String renderReply() {
        String template;

        try {
            Template mustacheTemplate = templateLoader.loadReply();
            template = mustacheTemplate.execute(values);
            template = normalizeLineEndings(template);
        } catch (IOException e) {
            CrashReporter.getInstance().logException("Unable to load reply secure email chain template",
                    e);
            template = "";
        }

        return template;
    }

    public String renderForward() {
        String template;

        try {
            Template mustacheTemplate = templateLoader.loadForward();
            template = mustacheTemplate.execute(values);
            template = normalizeLineEndings(template);
        } catch (IOException e) {
            CrashReporter.getInstance().logException("Unable to load forward secure email chain template",
                    e);
            template = "";
        }

        return template;
    }

    public String renderSecureMessage() throws IOException {
        // Only presence is checked, so a key that was set to null passes.
        if (!values.containsKey("messageUUID") || !values.containsKey("rcaLink")) {
            throw new IllegalStateException("You need to supply both 'messageUUID' and " +
                    "'rcaLink'");
        }

        // The template always gets a list, empty when no previous messages were added.
        if (!values.containsKey("previousMessages")) {
            values.put("previousMessages", previousMessageList);
        }

        String messageUuid = (String) values.get("messageUUID");
        String remoteContentLink = (String) values.get("rcaLink");
        SecureMetadata secureMetadataModel = new SecureMetadata(messageUuid, remoteContentLink);
        // The UUID and link are turned into JSON, then Base64-encoded and exposed to the template
        // as vsecMeta.
        String secureMetadata = serializer.toJson(secureMetadataModel);
        // A null result from the mapper is treated as impossible and raises an AssertionError
        // rather than an IOException.
        if (secureMetadata == null) {
            throw new AssertionError("Couldn't serialize VSECMeta");
        }

        String vsecMeta = Base64.encode(secureMetadata);
        values.put("vsecMeta", vsecMeta);

        return normalizeLineEndings(loadTemplate().execute(values));
    }

    private String normalizeLineEndings(String template) {
        // Each LF not preceded by CR and each CR not followed by LF becomes CRLF, and existing
        // CRLF pairs stay as they are: "a\nb\r\nc\rd" becomes "a\r\nb\r\nc\r\nd".
        template = template.replaceAll("((?<!\\r)\\n)|(\\r(?!\\n))", "\r\n");
        return template;
    }

    private Template loadTemplate() throws IOException {
        return templateLoader.loadContainer();
    }
}
