/*
 * Records one account configuration attempt: the settings tried, whether auto-config was used and
 * the outcome, each written as a fixed string. The four-argument constructor passes a null error
 * message, so error.details.message appears only when the five-argument form gets a non-null
 * message. populate dereferences type and result, so both must be non-null. For example, INCOMING,
 * false and AUTHENTICATION_FAILED write type incoming, autoConfig false and result fail_auth.
 */
package com.pelmetia.mobile.analytics.events;

import com.melletix.k9.Account;
import com.pelmetia.mobile.analytics.EventProperties;

public class ConfigurationAttemptEvent extends AnalyticsEvent {

    private final ConfigurationType type;
    private final boolean autoConfig;
    private final ConfigurationResult result;
    private final String errorMessage;

    public ConfigurationAttemptEvent(Account account, ConfigurationType type, boolean autoConfig, ConfigurationResult result) {
        this(account, type, autoConfig, result, null);
    }

    public ConfigurationAttemptEvent(Account account, ConfigurationType type, boolean autoConfig, ConfigurationResult result, String errorMessage) {
        super("Configuration Attempt", "1.0.0", account);

        this.type = type;
        this.autoConfig = autoConfig;
        this.result = result;
        this.errorMessage = errorMessage;
    }

    @Override
    protected void populate(EventProperties properties) {
        properties.putProperty("type", type.value);
        properties.putProperty("autoConfig", autoConfig);
        properties.putProperty("result", result.value);
        if (errorMessage != null) {
            properties.putProperty("error.details.message", errorMessage);
        }
    }

    /**
     * The part of the setup that was tried. value is the string written as type.
     */
    public enum ConfigurationType {
        AUTOMATIC("auto"),
        INCOMING("incoming"),
        OUTGOING("outgoing");

        final String value;

        ConfigurationType(String value) {
            this.value = value;
        }
    }

    /**
     * Outcome codes written as result. Six codes carry a fail_ prefix and the rest do not, and
     * APP_SPECIFIC_PASSWORD_REQUIRED writes fail_two_factor, so readers must match the exact
     * strings.
     */
    public enum ConfigurationResult {
        SUCCESS("success"),
        AUTHENTICATION_FAILED("fail_auth"),
        IMAP_DISABLED("fail_imap_disabled"),
        APP_SPECIFIC_PASSWORD_REQUIRED("fail_two_factor"),
        CONNECTION_FAILURE("fail_connect"),
        UNKNOWN_ERROR("fail_unknown"),
        SETTINGS_NOT_FOUND("fail_settings_not_found"),
        WRONG_SERVER_SETTINGS("wrong_server_settings"),
        UNSUPPORTED_POLICY("unsupported_policy"),
        ACCESS_DENIED("access_denied"),
        USER_CANCELED("user_canceled"),
        CHANGE_PASSWORD_FAILED("change_password_failed"),
        DEVICE_ENCRYPTION_FAILED("device_encryption_failed"),
        UNTRUSTED_CERTIFICATE("untrusted_certificate");

        final String value;

        ConfigurationResult(String value) {
            this.value = value;
        }
    }
}
