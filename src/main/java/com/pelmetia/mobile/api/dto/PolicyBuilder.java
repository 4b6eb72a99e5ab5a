/*
 * Assembles a Policy through chained setters, writing most values straight into one Policy created
 * up front. Values that belong to the simple policy (email users, state, active end and
 * authorizations) go into a SimplePolicy created on first use, and build attaches it only if one
 * was made. build returns the same Policy each time, so calls made after build still change the
 * result already returned.
 */
package com.pelmetia.mobile.api.dto;

import com.pelmetia.mobile.api.acm.AcmConstants;
import com.pelmetia.mobile.template.CampaignDataExtractor;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class PolicyBuilder {
    private Policy policy;
    private SimplePolicy simplePolicy;

    public PolicyBuilder() {
        policy = new Policy();
    }

    public PolicyBuilder setLegacyKey(String key) {
        policy.setKey(key);
        return this;
    }

    public PolicyBuilder addKey(PolicyKey key) {
        policy.addKey(key);
        return this;
    }

    public PolicyBuilder setType(String type) {
        policy.setType(type);
        return this;
    }

    public PolicyBuilder setDisplayName(String displayName) {
        policy.setDisplayName(displayName);
        return this;
    }

    public PolicyBuilder setOwner(String owner) {
        policy.setOwner(owner);
        return this;
    }

    public PolicyBuilder setSentFrom(String owner) {
        policy.setSentFrom(owner);
        return this;
    }

    /**
     * Appends to any existing child list, creating the list on the first call; duplicate ids are
     * kept.
     */
    public PolicyBuilder addChildrenPolicies(List<String> policyUuids) {
        if (policy.getChildren() == null) {
            policy.setChildren(new ArrayList<String>());
        }
        policy.getChildren().addAll(policyUuids);

        return this;
    }

    public PolicyBuilder addEmailUser(List<String> emails) {
        // make things lazy...
        if (getSimplePolicy().getEmailUsers() == null) {
            getSimplePolicy().setEmailUsers(new ArrayList<String>());
        }
        getSimplePolicy().getEmailUsers().addAll(emails);
        return this;
    }

    public PolicyBuilder setState(String state) {
        getSimplePolicy().setState(state);
        return this;
    }

    public PolicyBuilder setActiveEnd(DateTime activeEnd) {
        getSimplePolicy().setActiveEnd(activeEnd);
        return this;
    }

    /**
     * The activeEnd argument only picks the branch and is never stored. If it is null or
     * expiration is enabled, the options' expiration date is used when present, and otherwise the
     * current value stays. A non-null activeEnd with expiration disabled clears the end to null.
     */
    public PolicyBuilder setActiveEnd(SecurityOptions securityOptions, DateTime activeEnd) {
        if ((activeEnd == null) || securityOptions.getExpirationEnabled()) {
            if (securityOptions.getExpirationDate() != null) {
                getSimplePolicy().setActiveEnd(securityOptions.getExpirationDate());
            }
        } else {
            getSimplePolicy().setActiveEnd(null);
        }
        return this;
    }

    /**
     * The first list is stored by reference, so later calls add into the caller's own list.
     */
    public PolicyBuilder addAuthorizations(List<String> authorizations) {
        if (getSimplePolicy().getAuthorizations() == null) {
            getSimplePolicy().setAuthorizations(authorizations);
        } else {
            getSimplePolicy().getAuthorizations().addAll(authorizations);
        }
        return this;
    }

    public PolicyBuilder addAuthorizations(SecurityOptions options, List<String> authorizations) {
        // Null options replace any existing authorizations with the defaults and ignore the given
        // list.
        if (options == null) {
            getSimplePolicy().setAuthorizations(SecurityOptions.buildDefault());
        } else if (getSimplePolicy().getAuthorizations() == null) {
            getSimplePolicy().setAuthorizations(options.build(authorizations));
        } else {
            getSimplePolicy().getAuthorizations().addAll(options.build(authorizations));
        }

        return this;
    }

    /**
     * Replaces any earlier client info with a new one that holds only the campaign and template
     * ids.
     */
    public PolicyBuilder setCampaignData(CampaignDataExtractor.CampaignData campaignData) {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setCampaignId(campaignData.campaignId);
        clientInfo.setTemplateId(campaignData.templateId);
        policy.setClientInfo(clientInfo);

        return this;
    }

    private SimplePolicy getSimplePolicy() {
        if (simplePolicy == null) {
            createSimplePolicy();
        }
        return simplePolicy;
    }

    private void createSimplePolicy() {
        simplePolicy = new SimplePolicy();
    }

    /**
     * Without this step the simple-policy values would be lost, because until now they live only
     * in the builder.
     */
    public Policy build() {
        if (simplePolicy != null) {
            policy.setSimplePolicy(simplePolicy);
        }

        return policy;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static Policy buildPolicyStateEnabled() {
        return new PolicyBuilder()
                .setState(AcmConstants.Status.STATUS_ACTIVE)
                .build();
    }
}
