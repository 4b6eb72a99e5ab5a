/*
 * The Continue button's click is the only path into applySecurityUpdate, and the screen closes
 * right after it. The message text names the account by its description.
 */
package com.pelmetia.mobile.messages.security_update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.pelmetia.k9.R;
import com.pelmetia.mobile.account.AccountSettingsSyncer;
import com.pelmetia.mobile.common.activity.BaseActivity;
import com.pelmetia.mobile.notification.SecurityUpdateNotifier;
import com.pelmetia.mobile.analytics.events.SetupType;
import com.pelmetia.mobile.setup.CheckServerSettingsActivity;

/**
 * Opened from the security-update notification of a locked account. Continue clears the lock,
 * removes the notification and checks the account again, which applies the server's new
 * security requirements.
 */
public class SecurityUpdateActivity extends BaseActivity {

    private static final String EXTRA_ACCOUNT = "account";

    public static Intent newIntent(Context context, Account account) {
        Intent intent = new Intent(context, SecurityUpdateActivity.class);
        // Only the uuid is passed; onCreate looks the account up again through Preferences.
        intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
        return intent;
    }

    private Account account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
        // A missing extra, or an account that no longer exists, leaves account null, and the
        // screen closes before its layout is set.
        account = accountUuid == null ? null : Preferences.getPreferences(this).getAccount(accountUuid);
        if (account == null) {
            finish();
            return;
        }

        setContentView(R.layout.security_update);
        setTitle(R.string.security_update_activity_title);

        TextView messageView = (TextView) findViewById(R.id.security_update_message);
        messageView.setText(getString(R.string.security_update_activity_message, account.getDescription()));

        findViewById(R.id.security_update_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySecurityUpdate();
            }
        });
    }

    private void applySecurityUpdate() {
        // The lock is cleared first, so when MessageListActivity resumes,
        // openSecurityUpdateIfLocked no longer reopens this screen.
        DI.get(AccountSettingsSyncer.class).clearSecurityLock(account);
        DI.get(SecurityUpdateNotifier.class).dismissSecurityUpdateNotification(account);

        // The server check is started before this screen finishes, so Back from the check does not
        // return here.
        CheckServerSettingsActivity.startEasCheck(this, account, SetupType.MANUAL);
        finish();
    }
}
