/*
 * Thrown instead of acknowledging a policy. The message lists the unsupported rules through the
 * set's toString, and getPolicy returns the whole parsed policy.
 */
package com.melletix.k9.protocol.eas;

import com.melletix.k9.mail.MessagingException;

/**
 * The server's policy contains rules this device cannot enforce; the account must not be used.
 */
public class PolicyException extends MessagingException {
    private final Policy policy;

    public PolicyException(Policy policy) {
        super("Unsupported EAS device policy: " + policy.unsupportedPolicies);
        this.policy = policy;
    }

    public Policy getPolicy() {
        return policy;
    }
}
