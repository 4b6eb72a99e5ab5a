/*
 * Contract of the screen the presenter drives: field getters and setters, progress and error
 * displays, and intents for device admin, password setup and encryption that the screen must
 * launch. The results of those intents come back through presenter methods such as
 * setDeviceAdminEnabled and onPasswordStateChanged. The getters must return non-null strings,
 * because the presenter calls isEmpty on them.
 */
package com.pelmetia.mobile.setup.eas;

import android.content.Intent;

import com.melletix.k9.Account;
import com.melletix.k9.protocol.eas.Policy;
import com.melletix.k9.protocol.eas.PolicyException;

interface EasSettingsView {
    void openActivationSetup(Account account);

    void showPolicy(Policy policy);

    void showPolicyError(PolicyException exception);

    void setServerHost(String serverHost);

    void setUserName(String userName);

    void setLoading(boolean loading);

    void startDeviceAdminActivity(Intent intent);

    void setPassword(String password);

    void setSaveEnabled(boolean enabled);

    void requestPasswordSetup(Intent intent);

    void requestEncryptionActivity(Intent intent);

    void finish();

    String getServerHost();

    String getUserName();

    String getPassword();

    void showSetupPrompt();

    void showChecking();

    void showSyncFinished();

    void hideProgress();

    void showConnectionError();

    void showWrongSettings();

    void showSyncError();

    void showAccessDenied();
}
