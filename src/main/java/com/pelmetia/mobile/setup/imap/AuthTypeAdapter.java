package com.pelmetia.mobile.setup.imap;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.melletix.k9.mail.AuthType;
import com.melletix.pelmetia.k9.R;

/**
 * Authentication types offered for IMAP and SMTP logins. Over an unencrypted connection the
 * password entry says that the password goes out in clear text.
 */
public class AuthTypeAdapter extends ArrayAdapter<AuthTypeItem> {
    private final AuthTypeItem plainItem;
    private final String plainLabel;
    private final String insecurePlainLabel;

    private AuthTypeAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        plainLabel = context.getString(R.string.account_setup_auth_type_normal_password);
        insecurePlainLabel = context.getString(R.string.account_setup_auth_type_insecure_password);
        plainItem = new AuthTypeItem(AuthType.PLAIN, plainLabel);
        add(plainItem);
        add(new AuthTypeItem(AuthType.XOAUTH2, context.getString(R.string.account_setup_auth_type_oauth)));
    }

    public static AuthTypeAdapter create(Context context) {
        return new AuthTypeAdapter(context);
    }

    public int getPosition(AuthType authType) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).authType == authType) {
                return i;
            }
        }
        return 0;
    }

    public void setInsecureConnection(boolean insecure) {
        plainItem.label = insecure ? insecurePlainLabel : plainLabel;
        notifyDataSetChanged();
    }
}
