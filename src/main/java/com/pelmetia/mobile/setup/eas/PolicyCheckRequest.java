/*
 * Runs the account validator once in the background and turns its outcome into a CheckResult for
 * the presenter.
 */
package com.pelmetia.mobile.setup.eas;

import com.melletix.k9.backend.eas.AccessDeniedException;
import com.melletix.k9.backend.eas.AccountValidator;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.PolicyException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.retry.DefaultRetryPolicy;
import com.pelmetia.mobile.analytics.CrashReporter;

class PolicyCheckRequest extends SpiceRequest {
    private AccountValidator validator;

    public PolicyCheckRequest(AccountValidator validator) {
        super(CheckResult.class);
        this.validator = validator;
        setRetryPolicy(new DefaultRetryPolicy(0, 0L, 0.0F));
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return checkPolicy();
    }

    /**
     * A MessagingException becomes a plain false, shown as wrong settings; policy and
     * access-denied errors keep their exception for their own displays; any other exception is
     * logged and kept as a generic error.
     */
    public CheckResult checkPolicy() {
        try {
            validator.validate();
            return CheckResult.ofResult(true);
        } catch (PolicyException e) {
            return CheckResult.ofError(e);
        } catch (AccessDeniedException e) {
            return CheckResult.ofError(e);
        } catch (MessagingException e) {
            return CheckResult.ofResult(false);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return CheckResult.ofError(e);
        }
    }
}
