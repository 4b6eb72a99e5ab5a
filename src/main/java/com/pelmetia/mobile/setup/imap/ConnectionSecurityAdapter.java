package com.pelmetia.mobile.setup.imap;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.melletix.k9.mail.ConnectionSecurity;
import com.melletix.pelmetia.k9.R;

/**
 * The given connection security types with their names, in the given order.
 */
public class ConnectionSecurityAdapter extends ArrayAdapter<ConnectionSecurityItem> {
    private ConnectionSecurityAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static ConnectionSecurityAdapter create(Context context, ConnectionSecurity[] securityTypes) {
        ConnectionSecurityAdapter adapter = new ConnectionSecurityAdapter(context);
        for (ConnectionSecurity security : securityTypes) {
            adapter.add(new ConnectionSecurityItem(security, context.getString(labelOf(security))));
        }
        return adapter;
    }

    public int getPosition(ConnectionSecurity connectionSecurity) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).connectionSecurity == connectionSecurity) {
                return i;
            }
        }
        return 0;
    }

    private static int labelOf(ConnectionSecurity security) {
        switch (security) {
            case SSL_TLS_REQUIRED:
                return R.string.account_setup_security_ssl_tls;
            case STARTTLS_REQUIRED:
                return R.string.account_setup_security_starttls;
            default:
                return R.string.account_setup_security_none;
        }
    }
}
