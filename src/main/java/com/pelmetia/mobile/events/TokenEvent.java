package com.pelmetia.mobile.events;

/**
 * Immutable holder; the token is exposed as a public final field.
 */
public class TokenEvent {
    public final String token;

    public TokenEvent(String token) {
        this.token = token;
    }
}
