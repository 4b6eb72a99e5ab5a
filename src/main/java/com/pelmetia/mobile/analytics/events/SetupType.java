/*
 * Account setup methods, each with a fixed publicName string; dnsSrvLookup and appConfig are camel
 * case.
 */
package com.pelmetia.mobile.analytics.events;

public enum SetupType {
    AUTOMATIC("automatic"),
    DISCOVERY("discovery"),
    DNS_SRV_LOOKUP("dnsSrvLookup"),
    MANUAL("manual"),
    APP_CONFIG("appConfig");

    public final String publicName;

    SetupType(String publicName) {
        this.publicName = publicName;
    }
}
