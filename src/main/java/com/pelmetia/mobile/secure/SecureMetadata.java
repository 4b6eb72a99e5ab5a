/*
 * Jackson data object describing a sent message. Null fields are left out of the JSON, and unknown
 * fields are ignored when reading. The version and the two platform fields start with defaults,
 * and the platform fields use dotted JSON names.
 */
package com.pelmetia.mobile.secure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SecureMetadata {

    private static final String VERSION = "1.4.0";

    private String version = VERSION;

    private String messageId;

    private String remoteContentLink;

    private String debugInfo;

    @JsonProperty("user.platform")
    private String userPlatform = "android";

    /**
     * Each new instance copies this value when it is constructed, so a change here affects only
     * instances created afterwards.
     */
    static String PLATFORM_VERSION = "3.0.4";

    @JsonProperty("user.platform.version")
    private String userPlatformVersion = PLATFORM_VERSION;

    public SecureMetadata() {
    }

    /**
     * Sets the id and link through the setters; the version and platform defaults still apply.
     */
    public SecureMetadata(String messageId, String remoteContentLink) {
        setMessageId(messageId);
        setRemoteContentLink(remoteContentLink);
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRemoteContentLink() {
        return remoteContentLink;
    }

    public void setRemoteContentLink(String remoteContentLink) {
        this.remoteContentLink = remoteContentLink;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }
}
