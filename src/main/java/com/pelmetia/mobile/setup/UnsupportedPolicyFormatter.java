/*
 * Turns the set of EAS policy items the client cannot honour into display text, one formatted line
 * per item. `format` walks the collection in its own iteration order. It wraps each description
 * from `describeUnsupported` in the shared line-format resource and concatenates the results.
 * `describeUnsupported` is a fixed map from each `Unsupported` value to a string resource. Values
 * without a case fall back to a generic "unknown" string, so a new enum constant still renders
 * instead of failing.
 */
package com.pelmetia.mobile.setup;

import android.content.Context;

import com.melletix.k9.protocol.eas.Policy.Unsupported;
import com.melletix.pelmetia.k9.R;

import java.util.Collection;

public final class UnsupportedPolicyFormatter {
    private final Context context;

    private UnsupportedPolicyFormatter(Context context) {
        this.context = context;
    }

    public static UnsupportedPolicyFormatter create(Context context) {
        return new UnsupportedPolicyFormatter(context);
    }

    public String format(Collection<Unsupported> unsupportedPolicies) {
        // A null collection yields an empty string rather than an exception, and an empty
        // collection also ends up as "" because the loop never runs.
        if (unsupportedPolicies == null) {
            return "";
        }

        // The format is read once per call and applied to every item. For example, a collection
        // holding only `ALLOW_WIFI` produces exactly one line containing the
        // `policy_dont_allow_wifi` text.
        String lineFormat = context.getString(R.string.unsupported_policy_line_format);
        StringBuilder result = new StringBuilder();

        for (Unsupported policy : unsupportedPolicies) {
            result.append(String.format(lineFormat, describeUnsupported(policy)));
        }

        return result.toString();
    }

    /**
     * Each `ALLOW_*` value maps to a "don't allow" style string, each `REQUIRE_*` value maps to a
     * requirement string, and the list and truncation items get their own strings. Adding a case
     * here is the only change needed to describe a new item.
     */
    private String describeUnsupported(Unsupported policy) {
        String result;

        switch (policy) {
            case ALLOW_STORAGE_CARD:
                result = context.getString(R.string.policy_dont_allow_storage_cards);
                break;
            case ALLOW_UNSIGNED_APPLICATIONS:
                result = context.getString(R.string.policy_dont_allow_unsigned_apps);
                break;
            case ALLOW_UNSIGNED_INSTALLATION_PACKAGES:
                result = context.getString(R.string.policy_dont_allow_unsigned_installers);
                break;
            case ALLOW_WIFI:
                result = context.getString(R.string.policy_dont_allow_wifi);
                break;
            case ALLOW_TEXT_MESSAGING:
                result = context.getString(R.string.policy_dont_allow_text_messaging);
                break;
            case ALLOW_POP_IMAP_EMAIL:
                result = context.getString(R.string.policy_dont_allow_pop_imap);
                break;
            case ALLOW_IRDA:
                result = context.getString(R.string.policy_dont_allow_irda);
                break;
            case ALLOW_HTML_EMAIL:
                result = context.getString(R.string.policy_dont_allow_html);
                break;
            case ALLOW_BROWSER:
                result = context.getString(R.string.policy_dont_allow_browser);
                break;
            case ALLOW_CONSUMER_EMAIL:
                result = context.getString(R.string.policy_dont_allow_consumer_email);
                break;
            case ALLOW_INTERNET_SHARING:
                result = context.getString(R.string.policy_dont_allow_internet_sharing);
                break;
            // Bluetooth is the one `ALLOW_*` item that uses a "restricted" string instead of a
            // "don't allow" one.
            case ALLOW_BLUETOOTH:
                result = context.getString(R.string.policy_bluetooth_restricted);
                break;
            case REQUIRE_DEVICE_ENCRYPTION:
                result = context.getString(R.string.policy_require_encryption);
                break;
            case REQUIRE_SDCARD_ENCRYPTION:
                result = context.getString(R.string.policy_require_sd_encryption);
                break;
            case REQUIRE_MANUAL_SYNC_WHEN_ROAMING:
                result = context.getString(R.string.policy_require_manual_sync_roaming);
                break;
            case REQUIRE_SMIME_SUPPORT:
                result = context.getString(R.string.policy_require_smime);
                break;
            case UNAPPROVED_IN_ROM_APPLICATION_LIST:
                result = context.getString(R.string.policy_app_blacklist);
                break;
            case APPROVED_APPLICATION_LIST:
                result = context.getString(R.string.policy_app_whitelist);
                break;
            case MAX_EMAIL_BODY_TRUNCATION_SIZE:
                result = context.getString(R.string.policy_text_truncation);
                break;
            case MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE:
                result = context.getString(R.string.policy_html_truncation);
                break;
            // This catch-all covers any enum value without a case above, so the method always
            // returns a string.
            default:
                result = context.getString(R.string.policy_unknown);
                break;
        }

        return result;
    }
}
