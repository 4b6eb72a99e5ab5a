package com.pelmetia.mobile.messages.security_options;

/**
 * Each state selects the icon, colours, text and clickability of PelmetiaMessageHeader.
 */
public enum SecurityOptionsViewState {

    OWNER_REVOKED,
    OWNER_ENABLED,
    RECIPIENT_REVOKED,
    RECIPIENT_ENABLED,
    COMPOSE_SECURE_MESSAGE,
    COMPOSE_UNSECURE_MESSAGE,
    INTEGRITY_CHECK_ERROR,
}
