package com.pelmetia.mobile.secure;

import android.net.Uri;

import okio.ByteString;

public class ContractLink extends SecureReaderLink {

    private final String uri;

    private String payloadKey;

    /**
     * A p value starting with "https" is kept as is. Any other value goes through decodeBase64.
     * toString returns the original uri string, not the normalized one.
     */
    public static ContractLink parse(String uri) {
        Uri parsedUri = normalizeUri(uri);
        ContractLink contractUri = new ContractLink(uri);
        String pkey = parsedUri.getQueryParameter("p");
        if (pkey != null) {
            pkey = pkey.startsWith("https") ? pkey : decodeBase64(pkey);
            contractUri.setPayloadKey(pkey);
        }
        return contractUri;
    }

    private static String decodeBase64(String encoded) {
        return ByteString.decodeBase64(encoded).utf8();
    }

    private ContractLink(String uri) {
        this.uri = uri;
    }

    public String getPolicyURL() {
        return payloadKey;
    }

    private void setPayloadKey(String payloadKey) {
        this.payloadKey = payloadKey;
    }

    @Override
    public String toString() {
        return uri;
    }
}
