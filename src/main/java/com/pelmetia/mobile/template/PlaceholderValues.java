package com.pelmetia.mobile.template;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Substitution values for Mustache template variables.
 * The values are made unique with a random UUID, so that it can be checked
 * whether they have been substituted into a rendered template.
 */
public class PlaceholderValues {
    private final String rcaLinkValue;
    private final String welcomeMessageValue;
    private final String senderAddressValue;

    public PlaceholderValues() {
        // All three values share one UUID, so they differ from each other only by their prefix.
        UUID unique = UUID.randomUUID();
        rcaLinkValue = "rcaLink-" + unique;
        welcomeMessageValue = "welcomeMessage-" + unique;
        senderAddressValue = "senderAddress-" + unique;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("rcaLink", rcaLinkValue);
        map.put("welcomeMessage", welcomeMessageValue);
        map.put("senderAddress", senderAddressValue);
        return map;
    }

    /**
     * Checks if the rcaLink value has been substituted.
     * @param text text to check.
     * @return true if the value was found.
     */
    public boolean isSubstitutedIn(String text) {
        return text.contains(rcaLinkValue);
    }
}
