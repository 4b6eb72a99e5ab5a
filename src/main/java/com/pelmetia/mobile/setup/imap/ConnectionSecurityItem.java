package com.pelmetia.mobile.setup.imap;

import com.melletix.k9.mail.ConnectionSecurity;

/**
 * One entry of the connection security spinner.
 */
public class ConnectionSecurityItem {
    public final ConnectionSecurity connectionSecurity;
    private final String label;

    ConnectionSecurityItem(ConnectionSecurity connectionSecurity, String label) {
        this.connectionSecurity = connectionSecurity;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
