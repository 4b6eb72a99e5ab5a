/*
 * Carries two optional string ids that Policy sends as its clientInfo member. NON_NULL omits an
 * unset id when writing, so setting only campaignId sends an object with that one member, and
 * unknown members are skipped on read.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Campaign and template of the message a policy was created for. Null ids are left out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientInfo implements Serializable {

    private String campaignId;
    private String templateId;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
