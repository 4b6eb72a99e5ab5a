/*
 * Analytics event for a successful IMAP login. It reports the service and setup types given by the
 * caller, a fixed IMAP protocol label, and the host taken from the account's store URI at
 * construction.
 */
package com.pelmetia.mobile.analytics.events;

import com.melletix.k9.Account;
import com.melletix.k9.mail.store.imap.ImapStore;
import com.pelmetia.mobile.analytics.EventProperties;

public class ImapLoginSuccessEvent extends AnalyticsEvent {

    private final ServiceType serviceType;
    private final SetupType setupType;
    private final String host;

    public ImapLoginSuccessEvent(ServiceType serviceType,
                                 SetupType setupType, Account account) {
        super("Onboarding - Login Success", "1.0.0", account);
        this.serviceType = serviceType;
        this.setupType = setupType;
        // Runs inside the constructor, so the account's store URI must be decodable when the event
        // is created.
        this.host = hostName(account);
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("serviceType", serviceType.publicName);
        properties.putProperty("setupType", setupType.publicName);
        // The protocol is constant for this class.
        properties.putProperty("protocol", "IMAP");
        properties.putProperty("host", host);
    }


    private String hostName(Account account) {
        com.melletix.k9.mail.ServerSettings serverSettings = ImapStore.decodeUri(account.getStoreUri());
        return serverSettings.host;
    }
}
