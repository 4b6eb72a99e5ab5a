/*
 * Models a policy contract as read from and written to JSON, with its identity, state, active
 * window, ownership flags and authorization list. Most accessors pass values through unchanged. A
 * few give derived or null-safe views: isOwner reads null as false, and isPfp checks the
 * authorizations for certain entries. Dates pass through the project's DateTime serializer and
 * deserializer pair.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelmetia.mobile.api.DateTimeDeserializer;
import com.pelmetia.mobile.api.DateTimeSerializer;

import java.io.Serializable;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Unknown JSON keys are skipped, and NON_EMPTY leaves out null values and empty strings or lists
 * on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Contract implements Serializable {

    /**
     * A fixed ID keeps Java-serialized forms compatible across edits to the class, rather than
     * relying on a computed one.
     */
    private static final long serialVersionUID = -7168552651878243993L;

    private String key;
    private String state;
    private String policyId;
    private String type;
    private String displayName;

    /**
     * Both dates go through the custom DateTime converters in each direction and are left out of
     * output when null.
     */
    @JsonDeserialize(as = DateTime.class, using = DateTimeDeserializer.class)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = DateTimeSerializer.class)
    private DateTime activeBegin;

    @JsonDeserialize(as = DateTime.class, using = DateTimeDeserializer.class)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL, using = DateTimeSerializer.class)
    private DateTime activeEnd;

    private Boolean isManaged;
    private Boolean isOwner;
    private Boolean isInternal;

    private List<String> authorizations;

    private Long leaseTime;
    private String authorizedUser;

    private KeyAccess keyAccess;
    private String sentFrom;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @JsonIgnore
    public boolean isOwner() {
        return isOwner != null && isOwner;
    }

    public Boolean getIsOwner() {
        return isOwner;
    }

    public void setIsOwner(Boolean isOwner) {
        this.isOwner = isOwner;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DateTime getActiveBegin() {
        return activeBegin;
    }

    public void setActiveBegin(DateTime activeBegin) {
        this.activeBegin = activeBegin;
    }

    public DateTime getActiveEnd() {
        return activeEnd;
    }

    public void setActiveEnd(DateTime activeEnd) {
        this.activeEnd = activeEnd;
    }

    /**
     * The annotation binds this getter and setManaged to the JSON key isManaged. The value may be
     * null.
     */
    @JsonProperty("isManaged")
    public Boolean isManaged() {
        return isManaged;
    }

    /**
     * True when the list holds persistent-protection, watermark or prevent-download, and false
     * when the list is null. Example: [forward, watermark] gives true; [forward, print] gives
     * false.
     */
    public Boolean isPfp() {
        return authorizations == null ? false : authorizations.contains("persistent-protection") || authorizations.contains("watermark") || authorizations.contains("prevent-download");
    }

    @JsonProperty("isManaged")
    public void setManaged(Boolean managed) {
        isManaged = managed;
    }

    public List<String> getAuthorizations() {
        return authorizations;
    }

    public void setAuthorizations(List<String> authorizations) {
        this.authorizations = authorizations;
    }

    /**
     * A second accessor pair over the same isOwner field; both pairs read and write one value.
     */
    public Boolean getOwner() {
        return isOwner;
    }

    public void setOwner(Boolean owner) {
        isOwner = owner;
    }

    public Long getLeaseTime() {
        return leaseTime;
    }

    public void setLeaseTime(Long leaseTime) {
        this.leaseTime = leaseTime;
    }

    public String getAuthorizedUser() {
        return authorizedUser;
    }

    public void setAuthorizedUser(String authorizedUser) {
        this.authorizedUser = authorizedUser;
    }

    public KeyAccess getKeyAccess() {
        return keyAccess;
    }

    public void setKeyAccess(KeyAccess keyAccess) {
        this.keyAccess = keyAccess;
    }

    public String getSentFrom() {
        return sentFrom;
    }

    public void setSentFrom(String sentFrom) {
        this.sentFrom = sentFrom;
    }

    /**
     * Same binding as isManaged, here for the JSON key isInternal.
     */
    @JsonProperty("isInternal")
    public Boolean isInternal() {
        return isInternal;
    }

    @JsonProperty("isInternal")
    public void setInternal(Boolean internal) {
        isInternal = internal;
    }
}
