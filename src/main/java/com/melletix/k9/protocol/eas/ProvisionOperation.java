/*
 * Drives a Provision command through up to two round trips. The phase field chooses which body
 * getRequestBody builds, and the result field, set by parseResponse, holds each answer.
 * performProvision first requests the policy. It then either acknowledges a wipe, returns early
 * when there is no policy, or checks the policy, passes it to the account settings and
 * acknowledges it with the temporary key.
 */
package com.melletix.k9.protocol.eas;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.adapter.ProvisionParser;
import com.melletix.k9.protocol.eas.adapter.WbxmlSerializer;

import java.io.IOException;

import okhttp3.RequestBody;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * Two-step provisioning: fetch the policy with a temporary key, hand it to the device settings,
 * then acknowledge it to get the final policy key. A policy with rules the device cannot enforce
 * is not acknowledged; PolicyException is thrown instead. A remote wipe order is acknowledged and
 * passed to the account.
 */
public class ProvisionOperation extends EasOperation {
    private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
    private static final int PHASE_REQUEST = 0;
    private static final int PHASE_ACKNOWLEDGE = 1;
    private static final int PHASE_WIPE = 2;

    private int phase;
    private String temporaryKey;
    private ProvisionParser result;

    public ProvisionOperation(Context context, EasAccount account) {
        super(context, account);
    }

    public int performProvision() throws MessagingException {
        // Cleared first, so after any failed step the in-memory key stays null.
        account.policyKey = null;
        phase = PHASE_REQUEST;
        int status = execute();
        if (status != RESULT_OK) {
            return status;
        }

        if (result.isRemoteWipe()) {
            phase = PHASE_WIPE;
            // The result of the wipe acknowledgement is not checked; the account is told to wipe
            // either way and the caller gets a failure.
            execute();
            account.onRemoteWipe();
            return RESULT_OTHER_FAILURE;
        }

        Policy policy = result.getPolicy();
        if (policy == null) {
            // Policy status 2: the server has no policy for this device.
            return RESULT_OK;
        }
        // Encryption support is a property of the device, so it joins the unsupported set here,
        // where the next check turns it into PolicyException.
        if (policy.requireEncryption && !isEncryptionSupported()) {
            policy.unsupportedPolicies.add(Policy.Unsupported.REQUIRE_DEVICE_ENCRYPTION);
        }
        if (!policy.unsupportedPolicies.isEmpty()) {
            throw new PolicyException(policy);
        }
        // Settings receive the policy before the acknowledgement. A false return does not stop
        // provisioning; it only leads to onPolicyNotMet after the key is saved.
        boolean policyMet = account.getSettings().setPolicy(policy);

        // The key from the first response is only temporary. The acknowledgement response replaces
        // result, and its key becomes the account's key.
        temporaryKey = result.getPolicyKey();
        phase = PHASE_ACKNOWLEDGE;
        status = execute();
        if (status != RESULT_OK) {
            return status;
        }
        account.policyKey = result.getPolicyKey();
        account.save();
        if (!policyMet) {
            account.onPolicyNotMet();
        }
        return RESULT_OK;
    }

    private boolean isEncryptionSupported() {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing service counts as unsupported; every status other than
        // ENCRYPTION_STATUS_UNSUPPORTED counts as supported.
        return manager != null
                && manager.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
    }

    @Override
    protected String getCommandName() {
        return "Provision";
    }

    @Override
    protected RequestBody getRequestBody() throws IOException {
        WbxmlSerializer s = new WbxmlSerializer();
        s.start(PROVISION);
        if (phase == PHASE_WIPE) {
            s.start(PROVISION_REMOTE_WIPE).data(PROVISION_STATUS, "1").end();
        } else {
            s.start(PROVISION_POLICIES).start(PROVISION_POLICY);
            s.data(PROVISION_POLICY_TYPE, POLICY_TYPE);
            if (phase == PHASE_ACKNOWLEDGE) {
                s.data(PROVISION_POLICY_KEY, temporaryKey);
                s.data(PROVISION_STATUS, "1");
            }
            s.end().end();
        }
        s.end().done();
        return makeRequestBody(s);
    }

    @Override
    protected int parseResponse(EasResponse response) throws IOException, CommandStatusException {
        ProvisionParser parser = new ProvisionParser(response.getInputStream());
        parser.parse();
        // Any status other than 1 throws before result is replaced.
        if (parser.getStatus() != 1) {
            throw new CommandStatusException(parser.getStatus());
        }
        result = parser;
        return RESULT_OK;
    }
}
