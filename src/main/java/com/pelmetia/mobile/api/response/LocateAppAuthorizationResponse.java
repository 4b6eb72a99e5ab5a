/*
 * Mutable result filled through setters. Success comes only from the authorizationFound flag, not
 * from whether a code or message was set, so whoever fills the fields must also set the flag. The
 * folder is not stored: it is derived from the stored message on each call.
 */
package com.pelmetia.mobile.api.response;

import com.melletix.k9.mailstore.LocalMessage;
import com.melletix.k9.mailstore.LocalFolder;

/**
 * Result of searching the inbox for the activation email. Filled only when a message whose
 * activation link belongs to the pending app-id bundle was found.
 */
public class LocateAppAuthorizationResponse {
    private String activationCode;
    private LocalMessage activationMessage;
    private boolean authorizationFound;

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setActivationMessage(LocalMessage activationMessage) {
        this.activationMessage = activationMessage;
    }

    public void setAuthorizationFound(boolean authorizationFound) {
        this.authorizationFound = authorizationFound;
    }

    /**
     * The flag starts false, so a new instance reports failure until setAuthorizationFound(true)
     * is called.
     */
    public boolean isSuccess() {
        return authorizationFound;
    }

    /**
     * The activation code parsed from the message: the link id the activation request sends.
     */
    public String getActivationCode() {
        return activationCode;
    }

    /**
     * The folder the activation message was found in, or null when none was found.
     */
    public LocalFolder getActivationFolder() {
        // A null message gives a null folder; otherwise the result is whatever folder the message
        // reports at the time of the call.
        return activationMessage == null ? null : activationMessage.getFolder();
    }
}
