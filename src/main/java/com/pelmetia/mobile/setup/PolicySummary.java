/*
 * Builds the text that lists which device rules an EAS `Policy` enforces. `describe` checks four
 * fields in a fixed order: password mode, maximum failed attempts, encryption and camera. Each
 * rule that applies is wrapped in the shared unsupported-policy line format and appended. It
 * returns an empty string when none apply.
 */
package com.pelmetia.mobile.setup;

import android.content.Context;

import com.melletix.k9.protocol.eas.Policy;
import com.melletix.pelmetia.k9.R;

public class PolicySummary {
    private final Context context;

    private PolicySummary(Context context) {
        this.context = context;
    }

    public static PolicySummary create(Context context) {
        return new PolicySummary(context);
    }

    public String describe(Policy policy) {
        String format = context.getString(R.string.unsupported_policy_line_format);
        StringBuilder result = new StringBuilder();

        // Any non-zero password mode counts as a password rule, and a zero `passwordMaxFails`
        // means no limit, so neither adds a line.
        if (policy.passwordMode != 0) {
            result.append(String.format(format, context.getString(R.string.policy_password_rules)));
        }

        if (policy.passwordMaxFails > 0) {
            result.append(String.format(format, context.getString(R.string.policy_password_max_fails)));
        }

        if (policy.requireEncryption) {
            result.append(String.format(format, context.getString(R.string.policy_device_encryption)));
        }

        if (policy.dontAllowCamera) {
            result.append(String.format(format, context.getString(R.string.policy_camera)));
        }

        return result.toString();
    }
}
