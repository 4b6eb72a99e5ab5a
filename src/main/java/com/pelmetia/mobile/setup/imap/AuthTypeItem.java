package com.pelmetia.mobile.setup.imap;

import com.melletix.k9.mail.AuthType;

/**
 * One entry of the authentication spinner.
 */
public class AuthTypeItem {
    public final AuthType authType;
    String label;

    AuthTypeItem(AuthType authType, String label) {
        this.authType = authType;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
