/*
 * Holds fixed lookup data: an array of image file extensions and a read-only set of webmail
 * domains. Because every entry is lower case, callers must lower-case an extension or domain
 * before matching, and a set lookup is exact, so a subdomain of a listed domain does not match.
 */
package com.pelmetia.mobile;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fixed lists about mail providers and the files sent through them. All entries are lower case.
 */
public final class ProviderConstants {

    /**
     * File extensions (without the dot) of attachments sent as images.
     */
    public static final String[] IMAGE_EXTENSIONS = {
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif", "tif", "tiff"
    };

    /**
     * Mail domains of the large public webmail providers.
     */
    public static final Set<String> WEBMAIL_DOMAINS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "gmail.com", "googlemail.com",
            "outlook.com", "hotmail.com", "live.com", "msn.com",
            "yahoo.com", "ymail.com", "aol.com",
            "icloud.com", "me.com", "mac.com",
            "gmx.com", "gmx.net", "mail.com", "yandex.com", "zoho.com", "protonmail.com"
    )));

    /**
     * The private constructor keeps this a pure holder of constants.
     */
    private ProviderConstants() {
    }
}
