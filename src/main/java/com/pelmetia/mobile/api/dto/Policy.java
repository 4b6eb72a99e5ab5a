/*
 * Jackson bean for a policy body, in which each field binds to the JSON member of the same name.
 * Because of NON_EMPTY, empty strings and empty lists are dropped when writing, just as nulls are.
 * A key is carried either as the single key string or as the keys list, and addKey builds that
 * list lazily. Lists given to setters are kept by reference, so later changes the caller makes to
 * them change what is sent.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Policy body sent to the ACM service. Null and empty members are left out, so a partial policy
 * (for example only children, or only a simple policy) stays partial in a PATCH body.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Policy implements Serializable {

    /**
     * Fixed at 1, so Java serialization treats every build as the same class version.
     */
    private static final long serialVersionUID = 1L;

    private String uuid;
    /**
     * Legacy hex key, used instead of keys when the legacy-key flag is on.
     */
    private String key;
    /**
     * Stays null until setKeys or addKey runs, so a policy with no keys writes no keys member.
     */
    private List<PolicyKey> keys;
    private String type;
    private String displayName;
    private String owner;
    private String sentFrom;
    private List<String> children;
    private SimplePolicy simplePolicy;
    private ClientInfo clientInfo;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<PolicyKey> getKeys() {
        return keys;
    }

    public void setKeys(List<PolicyKey> keys) {
        // The caller's list is stored as is, and a later addKey appends into that same list.
        this.keys = keys;
    }

    /**
     * Appends to the key list, creating it on first use.
     */
    public void addKey(PolicyKey policyKey) {
        if (keys == null) {
            keys = new ArrayList<>();
        }
        keys.add(policyKey);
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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSentFrom() {
        return sentFrom;
    }

    public void setSentFrom(String sentFrom) {
        this.sentFrom = sentFrom;
    }

    public List<String> getChildren() {
        return children;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }

    public SimplePolicy getSimplePolicy() {
        return simplePolicy;
    }

    public void setSimplePolicy(SimplePolicy simplePolicy) {
        this.simplePolicy = simplePolicy;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }
}
