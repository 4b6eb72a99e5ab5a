/*
 * Holds the context and device policy used for provisioning again; reprovision runs a fresh
 * two-step ProvisionOperation for the account.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;

import com.melletix.k9.mail.MessagingException;

/**
 * Provisions an account again when the server asks for it in the middle of a sync, handing new
 * policies to the device policy.
 */
public class PolicyManager {
    private final Context context;
    private final DevicePolicy devicePolicy;

    public PolicyManager(Context context, DevicePolicy devicePolicy) {
        this.context = context;
        this.devicePolicy = devicePolicy;
    }

    public DevicePolicy getDevicePolicy() {
        return devicePolicy;
    }

    /**
     * @return true when a new policy key was acknowledged and the failed command may be retried
     * @throws PolicyException when the new policy cannot be enforced on this device
     */
    public boolean reprovision(EasAccount account) throws MessagingException {
        // A server with no policy also yields RESULT_OK and so true. A remote wipe returns
        // RESULT_OTHER_FAILURE, and any other non-OK result likewise gives false.
        return new ProvisionOperation(context, account).performProvision() == EasOperation.RESULT_OK;
    }
}
