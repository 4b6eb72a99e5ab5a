/*
 * Static helper that extracts the domain from an e-mail address string.
 */
package com.melletix.k9.helper;

/**
 * E-mail address helpers.
 */
public final class EmailHelper {
    private EmailHelper() {
    }

    /** The part after the last '@'; null when there is none. */
    public static String getDomain(String email) {
        if (email == null) {
            return null;
        }
        int index = email.lastIndexOf('@');
        // A missing '@' or an '@' at the very end both give null, so "user@" yields null, not "".
        // For "a@b@c" the last '@' wins, giving "c".
        if (index == -1 || index == email.length() - 1) {
            return null;
        }
        return email.substring(index + 1);
    }
}
