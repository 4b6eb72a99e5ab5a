/*
 * Mail service kinds, each with a fixed lowercase string in publicName.
 */
package com.pelmetia.mobile.analytics.events;

public enum ServiceType {
    GMAIL("gmail"),
    EXCHANGE("exchange"),
    OTHER("other");

    public final String publicName;

    ServiceType(String publicName) {
        this.publicName = publicName;
    }
}
