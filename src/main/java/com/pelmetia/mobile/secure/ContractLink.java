/*
 * Parses a link string and keeps the original text for toString, plus an optional policy URL read
 * from its p query parameter, which may be plain or base64-encoded.
 */
package com.pelmetia.mobile.secure;

import android.net.Uri;

import okio.ByteString;

public class ContractLink extends SecureReaderLink {

    private final String uri;

    private String policyUrl;

    public static ContractLink parse(String uri) {
        Uri parsedUri = normalizeUri(uri);
        ContractLink contractLink = new ContractLink(uri);
        String policyUrl = parsedUri.getQueryParameter("p");
        if (policyUrl != null) {
            // A value starting with https is kept as is; anything else is treated as base64 and
            // decoded to UTF-8 text.
            policyUrl = policyUrl.startsWith("https") ? policyUrl : decodeBase64(policyUrl);
            contractLink.setPolicyUrl(policyUrl);
        }
        return contractLink;
    }

    private static String decodeBase64(String encoded) {
        return ByteString.decodeBase64(encoded).utf8();
    }

    private ContractLink(String uri) {
        this.uri = uri;
    }

    public String getPolicyURL() {
        return policyUrl;
    }

    private void setPolicyUrl(String policyUrl) {
        this.policyUrl = policyUrl;
    }

    @Override
    public String toString() {
        return uri;
    }
}
