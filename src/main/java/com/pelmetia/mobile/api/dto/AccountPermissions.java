/*
 * Holds the account's permission flags as read from JSON and turns them into plain booleans for
 * callers. Six flags have defaults and map one-to-one onto the nested Type enum, whose keys let a
 * string pick a flag. The other flags start null, and their null-safe getters read null as false.
 * Three owned-policy flags override the broader revoke, forward and expiration flags when present,
 * and fall back to them when absent. getPermissionByType turns a Type into an answer and sends
 * those three through the fallback methods.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelmetia.mobile.FeatureFlags;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountPermissions implements Serializable {
    /**
     * Each constant carries the short key used to look it up. Constant names and keys differ, so
     * callers must search by key.
     */
    public enum Type {
        canCreatePolicies("createPolicies"),
        canEnableForwardEnforcement("forward"),
        canRevoke("revoke"),
        canSetExpiration("expiration"),
        canAccessDashboardEmailsTab("dashboardEmailsTab"),
        canAccessDashboardFilesTab("dashboardFilesTab");

        private String name;

        Type(String name) {
            this.name = name;
        }

        /**
         * Matching is case-insensitive against the key, not the constant name: "FORWARD" yields
         * canEnableForwardEnforcement, but "canRevoke" yields null because it is compared with
         * "revoke". A null name throws NullPointerException on the first comparison.
         */
        public static Type getTypeByName(String name) {
            for (Type type : Type.values()) {
                if (name.equalsIgnoreCase(type.name)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * These defaults are field initializers, so every new instance starts with them, including one
     * Jackson builds before applying JSON, and a key absent from the JSON keeps its default.
     * canCreatePolicies starts true; the next five start as the negation of
     * FeatureFlags.isRestricted(), read at construction.
     */
    private Boolean canCreatePolicies = true;
    private Boolean canEnableForwardEnforcement = !FeatureFlags.isRestricted();
    private Boolean canRevoke = !FeatureFlags.isRestricted();
    private Boolean canSetExpiration = !FeatureFlags.isRestricted();
    private Boolean canAccessDashboardEmailsTab = !FeatureFlags.isRestricted();
    private Boolean canAccessDashboardFilesTab = !FeatureFlags.isRestricted();

    /**
     * These start null when the server sends no value. The getters below read null as false,
     * except for the owned-policy flags, which fall back to a broader flag.
     */
    private Boolean canSearchEncryptedEmails;
    private Boolean canIndexEncryptedEmails;
    private Boolean messageIntegrityShowMetadataValidationUI;
    private Boolean canRevokeOwnedPolicies;
    private Boolean canDisableForwardingOwnedPolicies;
    private Boolean canExpireOwnedPolicies;

    public boolean getCanCreatePolicies() { return canCreatePolicies; }

    public void setCanCreatePolicies(boolean canCreatePolicies) {
        this.canCreatePolicies = canCreatePolicies;
    }

    public Boolean getCanEnableForwardEnforcement() {
        return canEnableForwardEnforcement;
    }

    public void setCanEnableForwardEnforcement(Boolean canEnableForwardEnforcement) {
        this.canEnableForwardEnforcement = canEnableForwardEnforcement;
    }

    public Boolean getCanRevoke() {
        return canRevoke;
    }

    public void setCanRevoke(Boolean canRevoke) {
        this.canRevoke = canRevoke;
    }

    public Boolean getCanSetExpiration() {
        return canSetExpiration;
    }

    public void setCanSetExpiration(Boolean canSetExpiration) {
        this.canSetExpiration = canSetExpiration;
    }

    public Boolean getCanAccessDashboardEmailsTab() {
        return canAccessDashboardEmailsTab;
    }

    public void setCanAccessDashboardEmailsTab(Boolean canAccessDashboardEmailsTab) {
        this.canAccessDashboardEmailsTab = canAccessDashboardEmailsTab;
    }

    public Boolean getCanAccessDashboardFilesTab() {
        return canAccessDashboardFilesTab;
    }

    public void setCanAccessDashboardFilesTab(Boolean canAccessDashboardFilesTab) {
        this.canAccessDashboardFilesTab = canAccessDashboardFilesTab;
    }

    public boolean getCanSearchEncryptedEmails() {
        if (canSearchEncryptedEmails == null) {
            return false;
        }

        return canSearchEncryptedEmails;
    }

    public void setCanSearchEncryptedEmails(Boolean canSearchEncryptedEmails) {
        this.canSearchEncryptedEmails = canSearchEncryptedEmails;
    }

    public boolean getCanIndexEncryptedEmails() {
        if (canIndexEncryptedEmails == null) {
            return false;
        }

        return canIndexEncryptedEmails;
    }

    public void setCanIndexEncryptedEmails(Boolean canIndexEncryptedEmails) {
        this.canIndexEncryptedEmails = canIndexEncryptedEmails;
    }

    public boolean getMessageIntegrityShowMetadataValidationUI() {
        if (messageIntegrityShowMetadataValidationUI == null) {
            return false;
        }

        return messageIntegrityShowMetadataValidationUI;
    }

    public void setMessageIntegrityShowMetadataValidationUI(Boolean messageIntegrityShowMetadataValidationUI) {
        this.messageIntegrityShowMetadataValidationUI = messageIntegrityShowMetadataValidationUI;
    }

    /**
     * Returns the raw value, which may be null; canRevokeOwnedPolicies() gives the resolved
     * answer.
     */
    public Boolean getCanRevokeOwnedPolicies() {
        return canRevokeOwnedPolicies;
    }

    public void setCanRevokeOwnedPolicies(Boolean canRevokeOwnedPolicies) {
        this.canRevokeOwnedPolicies = canRevokeOwnedPolicies;
    }

    public Boolean getCanDisableForwardingOwnedPolicies() {
        return canDisableForwardingOwnedPolicies;
    }

    public void setCanDisableForwardingOwnedPolicies(Boolean canDisableForwardingOwnedPolicies) {
        this.canDisableForwardingOwnedPolicies = canDisableForwardingOwnedPolicies;
    }

    public Boolean getCanExpireOwnedPolicies() {
        return canExpireOwnedPolicies;
    }

    public void setCanExpireOwnedPolicies(Boolean canExpireOwnedPolicies) {
        this.canExpireOwnedPolicies = canExpireOwnedPolicies;
    }

    /**
     * An explicit owned-policy value wins, even false. When it is null, the result is canRevoke,
     * with null read as false. Example: owned null and canRevoke true gives true; owned false and
     * canRevoke true gives false. The two methods below follow the same rule with the forward and
     * expiration flags.
     */
    public boolean canRevokeOwnedPolicies() {
        return canRevokeOwnedPolicies != null ? canRevokeOwnedPolicies : Boolean.TRUE.equals(canRevoke);
    }

    public boolean canDisableForwardingOwnedPolicies() {
        return canDisableForwardingOwnedPolicies != null ? canDisableForwardingOwnedPolicies : Boolean.TRUE.equals(canEnableForwardEnforcement);
    }

    public boolean canExpireOwnedPolicies() {
        return canExpireOwnedPolicies != null ? canExpireOwnedPolicies : Boolean.TRUE.equals(canSetExpiration);
    }

    /**
     * Forward, revoke and expiration are answered by the owned-policy resolvers, not their raw
     * getters, so an owned-policy override changes the result here. A null type throws
     * NullPointerException from the switch.
     */
    public boolean getPermissionByType(Type type) {
        switch (type) {
            case canCreatePolicies:
                return getCanCreatePolicies();

            case canEnableForwardEnforcement:
                return canDisableForwardingOwnedPolicies();

            case canRevoke:
                return canRevokeOwnedPolicies();

            case canSetExpiration:
                return canExpireOwnedPolicies();

            case canAccessDashboardEmailsTab:
                return getCanAccessDashboardEmailsTab();

            case canAccessDashboardFilesTab:
                return getCanAccessDashboardFilesTab();

            default:
                return false;
        }
    }
}
