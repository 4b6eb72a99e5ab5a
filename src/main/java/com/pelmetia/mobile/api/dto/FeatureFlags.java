/*
 * Feature switches read from JSON: one gated by a general availability date, one nullable flag and
 * a list of locales. Unknown fields are skipped.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureFlags {

    private GeneralAvailability cksInternalIndicator;
    /**
     * Boxed so that a missing JSON field stays null, which lets callers tell an absent flag from
     * false.
     */
    private Boolean messageIntegrityAes256Gcm;

    /**
     * Bound to the capitalised JSON key GlobalLocales rather than to the field name.
     */
    @JsonProperty("GlobalLocales")
    private List<String> globalLocales;

    public Boolean getMessageIntegrityAes256Gcm() {
        return messageIntegrityAes256Gcm;
    }

    public void setMessageIntegrityAes256Gcm(Boolean messageIntegrityAes256Gcm) {
        this.messageIntegrityAes256Gcm = messageIntegrityAes256Gcm;
    }

    public GeneralAvailability getCksInternalIndicator() {
        return cksInternalIndicator;
    }

    public void setCksInternalIndicator(GeneralAvailability cksInternalIndicator) {
        this.cksInternalIndicator = cksInternalIndicator;
    }

    public List<String> getGlobalLocales() {
        return globalLocales;
    }

    public void setGlobalLocales(List<String> globalLocales) {
        this.globalLocales = globalLocales;
    }
}
