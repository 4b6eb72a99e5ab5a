/*
 * Carries the user's preferences as JSON: two flags and two strings, each with a getter and a
 * setter.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Unknown keys are skipped on read, and NON_NULL drops null fields on write. The two flags start
 * false, so they are written unless set to null, while personalIntro and locale appear only once
 * they are set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccountPreferences implements Serializable {
    
    public Boolean stickySendSecure = false;

    public Boolean sendUsageData = false;

    private String personalIntro;
    
    private String locale;

    public Boolean getStickySendSecure() {
        return stickySendSecure;
    }
     
    public void setStickySendSecure(Boolean stickySendSecure) {
        this.stickySendSecure = stickySendSecure;
    }
    
    public Boolean getSendUsageData() {
        return sendUsageData;
    }

    public void setSendUsageData(Boolean sendUsageData) {
        this.sendUsageData = sendUsageData;
    }
    
    public String getPersonalIntro() {
        return personalIntro;
    }
    
    public void setPersonalIntro(String personalIntro) {
        this.personalIntro = personalIntro;
    }                

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
