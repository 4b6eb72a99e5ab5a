/*
 * Reads a WBXML Provision response and keeps four results for the getters: the command status,
 * whether a remote wipe was ordered, the policy key and a Policy built from the provisioning
 * document. parse walks the top level and hands each Policy element to parsePolicy, which hands
 * each provisioning document to parseProvisionDoc. That method maps each setting either onto a
 * Policy field or, through addIf, onto an Unsupported entry. The helpers isSet, isCleared,
 * getNumber, isLimit and hasChildren each read the current element, so each case reads its element
 * once before the loop asks for the next tag.
 */
package com.melletix.k9.protocol.eas.adapter;

import com.melletix.k9.protocol.eas.Policy;
import com.melletix.k9.protocol.eas.Policy.Unsupported;

import java.io.IOException;
import java.io.InputStream;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * Parses a Provision response: the command status, a remote wipe order, and the policy with its
 * (temporary or final) policy key.
 */
public class ProvisionParser extends Parser {
    private int status;
    /**
     * Null until a Policy element carries a key; when there are several Policy elements, the last
     * key read wins.
     */
    private String policyKey;
    /**
     * Replaced by each provisioning document read, so the last one wins; it stays null when none
     * is present.
     */
    private Policy policy;
    /**
     * Set by the mere presence of a RemoteWipe element; its content is skipped.
     */
    private boolean remoteWipe;

    public ProvisionParser(InputStream in) throws IOException {
        super(in);
    }

    public void parse() throws IOException {
        // The first tag read must be Provision, otherwise nothing is parsed and the caller gets an
        // IOException.
        if (nextTag(0) != PROVISION) {
            throw new IOException("Not a Provision response");
        }
        while (nextTag(PROVISION) != END) {
            switch (tag) {
                case PROVISION_STATUS:
                    status = getValueInt();
                    break;
                case PROVISION_REMOTE_WIPE:
                    remoteWipe = true;
                    skipTag();
                    break;
                case PROVISION_POLICIES:
                    // Only Policy children are read; any other element under Policies is skipped.
                    while (nextTag(PROVISION_POLICIES) != END) {
                        if (tag == PROVISION_POLICY) {
                            parsePolicy();
                        } else {
                            skipTag();
                        }
                    }
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parsePolicy() throws IOException {
        // PolicyType and other unlisted elements fall to the default case and are skipped; only
        // the key and the document are kept.
        while (nextTag(PROVISION_POLICY) != END) {
            switch (tag) {
                case PROVISION_POLICY_KEY:
                    policyKey = getValue();
                    break;
                case PROVISION_DATA:
                    while (nextTag(PROVISION_DATA) != END) {
                        if (tag == PROVISION_DOC) {
                            // A Data element holding several documents keeps only the last one
                            // parsed.
                            policy = parseProvisionDoc();
                        } else {
                            skipTag();
                        }
                    }
                    break;
                default:
                    skipTag();
            }
        }
    }

    private Policy parseProvisionDoc() throws IOException {
        Policy policy = new Policy();
        // The two password flags are held locally and combined after the loop, because their
        // elements may arrive in either order.
        boolean passwordEnabled = false;
        boolean alphanumeric = false;
        while (nextTag(PROVISION_DOC) != END) {
            switch (tag) {
                case PROVISION_DEVICE_PASSWORD_ENABLED:
                    passwordEnabled = isSet();
                    break;
                case PROVISION_ALPHANUMERIC_PASSWORD_REQUIRED:
                    alphanumeric = isSet();
                    break;
                case PROVISION_MIN_PASSWORD_LENGTH:
                    // Empty values become 0 through getNumber; non-numeric ones abort the whole
                    // parse with an IOException.
                    policy.passwordMinLength = getNumber();
                    break;
                case PROVISION_MAX_INACTIVITY_TIME:
                    policy.maxScreenLockTime = getNumber();
                    break;
                case PROVISION_MAX_PASSWORD_FAILED_ATTEMPTS:
                    policy.passwordMaxFails = getNumber();
                    break;
                case PROVISION_REQUIRE_DEVICE_ENCRYPTION:
                    policy.requireEncryption = isSet();
                    break;
                case PROVISION_ALLOW_CAMERA:
                    // Only an explicit 0 forbids the camera; a value of 1 or an empty value leaves
                    // dontAllowCamera false.
                    policy.dontAllowCamera = isCleared();
                    break;
                case PROVISION_REQUIRE_STORAGE_CARD_ENCRYPTION:
                    // The condition is evaluated before addIf runs, so the element's value is
                    // always read, even when nothing is added.
                    addIf(policy, isSet(), Unsupported.REQUIRE_SDCARD_ENCRYPTION);
                    break;
                case PROVISION_ALLOW_STORAGE_CARD:
                    // For the Allow settings, only an explicit 0 adds an Unsupported entry; 1 or
                    // an empty value adds nothing.
                    addIf(policy, isCleared(), Unsupported.ALLOW_STORAGE_CARD);
                    break;
                case PROVISION_ALLOW_UNSIGNED_APPLICATIONS:
                    addIf(policy, isCleared(), Unsupported.ALLOW_UNSIGNED_APPLICATIONS);
                    break;
                case PROVISION_ALLOW_UNSIGNED_INSTALLATION_PACKAGES:
                    addIf(policy, isCleared(), Unsupported.ALLOW_UNSIGNED_INSTALLATION_PACKAGES);
                    break;
                case PROVISION_ALLOW_WIFI:
                    addIf(policy, isCleared(), Unsupported.ALLOW_WIFI);
                    break;
                case PROVISION_ALLOW_TEXT_MESSAGING:
                    addIf(policy, isCleared(), Unsupported.ALLOW_TEXT_MESSAGING);
                    break;
                case PROVISION_ALLOW_POP_IMAP_EMAIL:
                    addIf(policy, isCleared(), Unsupported.ALLOW_POP_IMAP_EMAIL);
                    break;
                case PROVISION_ALLOW_IRDA:
                    addIf(policy, isCleared(), Unsupported.ALLOW_IRDA);
                    break;
                case PROVISION_ALLOW_HTML_EMAIL:
                    addIf(policy, isCleared(), Unsupported.ALLOW_HTML_EMAIL);
                    break;
                case PROVISION_ALLOW_BROWSER:
                    addIf(policy, isCleared(), Unsupported.ALLOW_BROWSER);
                    break;
                case PROVISION_ALLOW_CONSUMER_EMAIL:
                    addIf(policy, isCleared(), Unsupported.ALLOW_CONSUMER_EMAIL);
                    break;
                case PROVISION_ALLOW_INTERNET_SHARING:
                    addIf(policy, isCleared(), Unsupported.ALLOW_INTERNET_SHARING);
                    break;
                case PROVISION_ALLOW_BLUETOOTH:
                    // 2 allows Bluetooth; 0 (off) and 1 (hands-free only) cannot be enforced.
                    addIf(policy, getNumber() != 2, Unsupported.ALLOW_BLUETOOTH);
                    break;
                case PROVISION_REQUIRE_MANUAL_SYNC_WHEN_ROAMING:
                    addIf(policy, isSet(), Unsupported.REQUIRE_MANUAL_SYNC_WHEN_ROAMING);
                    break;
                // Both S/MIME requirements map to the same Unsupported entry, so a document that
                // requires both calls addIf with it twice.
                case PROVISION_REQUIRE_SIGNED_SMIME_MESSAGES:
                case PROVISION_REQUIRE_ENCRYPTED_SMIME_MESSAGES:
                    addIf(policy, isSet(), Unsupported.REQUIRE_SMIME_SUPPORT);
                    break;
                case PROVISION_MAX_EMAIL_BODY_TRUNCATION_SIZE:
                    // isLimit treats any non-negative size, including 0, as a limit; empty or
                    // negative sizes add nothing.
                    addIf(policy, isLimit(), Unsupported.MAX_EMAIL_BODY_TRUNCATION_SIZE);
                    break;
                case PROVISION_MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE:
                    addIf(policy, isLimit(), Unsupported.MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE);
                    break;
                case PROVISION_UNAPPROVED_IN_ROM_APPLICATION_LIST:
                    // hasChildren reads through the whole list, so a list with one or more entries
                    // is unsupported and an empty one is not.
                    addIf(policy, hasChildren(PROVISION_UNAPPROVED_IN_ROM_APPLICATION_LIST),
                            Unsupported.UNAPPROVED_IN_ROM_APPLICATION_LIST);
                    break;
                case PROVISION_APPROVED_APPLICATION_LIST:
                    addIf(policy, hasChildren(PROVISION_APPROVED_APPLICATION_LIST),
                            Unsupported.APPROVED_APPLICATION_LIST);
                    break;
                default:
                    skipTag();
            }
        }
        // Unless DevicePasswordEnabled is 1, passwordMode keeps the value Policy starts with; for
        // example, enabled 1 and alphanumeric 0 give PASSWORD_MODE_SIMPLE.
        if (passwordEnabled) {
            policy.passwordMode = alphanumeric ? Policy.PASSWORD_MODE_STRONG : Policy.PASSWORD_MODE_SIMPLE;
        }
        return policy;
    }

    private static void addIf(Policy policy, boolean condition, Unsupported item) {
        if (condition) {
            policy.unsupportedPolicies.add(item);
        }
    }

    private boolean isSet() throws IOException {
        // Only the exact text 1 after trimming counts; values such as true or 2 read as not set.
        return "1".equals(getValue().trim());
    }

    private boolean isCleared() throws IOException {
        // Only the exact text 0 after trimming counts, so an empty value is not treated as
        // cleared.
        return "0".equals(getValue().trim());
    }

    /** Empty values count as 0. */
    private int getNumber() throws IOException {
        String value = getValue().trim();
        // For example, " 4 " gives 4 and "" gives 0; non-numeric text throws from getInt.
        return value.isEmpty() ? 0 : getInt(value);
    }

    /** A truncation size other than empty or -1 is a limit. */
    private boolean isLimit() throws IOException {
        String value = getValue().trim();
        // Any negative number is not a limit, not just -1; for example, "-1" gives false and "0"
        // gives true.
        return !value.isEmpty() && getInt(value) >= 0;
    }

    private static int getInt(String value) throws IOException {
        try {
            // Wrapping NumberFormatException means callers only ever see IOException; out-of-range
            // text such as 99999999999 fails the same way.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IOException("Not a number: " + value);
        }
    }

    private boolean hasChildren(int listTag) throws IOException {
        boolean found = false;
        // listTag is passed as the parent, so the loop stops at this list's end tag; each child is
        // skipped whole.
        while (nextTag(listTag) != END) {
            found = true;
            skipTag();
        }
        return found;
    }

    public int getStatus() {
        return status;
    }

    public String getPolicyKey() {
        return policyKey;
    }

    /** Null when the response carried no provisioning document (e.g. an acknowledgement). */
    public Policy getPolicy() {
        return policy;
    }

    public boolean isRemoteWipe() {
        return remoteWipe;
    }
}
