/*
 * Holds a date read from the JSON key GA_date and reports a feature as enabled once that date has
 * passed.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralAvailability {

    @JsonProperty("GA_date")
    private String generalAvailabilityDate;

    public String getGeneralAvailabilityDate() {
        return generalAvailabilityDate;
    }

    public void setGeneralAvailabilityDate(String generalAvailabilityDate) {
        this.generalAvailabilityDate = generalAvailabilityDate;
    }

    /**
     * Kept out of JSON, so the computed flag is never written or read as a property.
     */
    @JsonIgnore
    public boolean isEnabled(){
        boolean isEnabled = false;
        if (generalAvailabilityDate != null) {
            try {
                // Parsed as ISO 8601 text; the result is true only when the instant lies strictly
                // before now, so a null, future or unparseable date gives false.
                isEnabled = DateTime.parse(generalAvailabilityDate).isBeforeNow();
            } catch (IllegalArgumentException exe) {
                // an unparseable date leaves the feature disabled
            }
        }
        return isEnabled;
    }
}
