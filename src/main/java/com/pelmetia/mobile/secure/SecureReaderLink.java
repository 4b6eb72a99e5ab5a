package com.pelmetia.mobile.secure;

import android.net.Uri;

import com.pelmetia.mobile.analytics.CrashReporter;

/**
 * A link into the secure reader. It is either a {@link SecureMessageLink} (metadata URL "d" and
 * metadata key "dk") or a {@link ContractLink} (contract URL "p").
 */
public abstract class SecureReaderLink {

    /**
     * Parses a reader link into the matching link kind.
     */
    public static final Parser parser = new Parser();

    /**
     * Returns the URI with the parameters of its fragment appended to its query, so that
     * getQueryParameter also finds the values a link carries in its fragment. A URI without a
     * fragment is returned as parsed.
     */
    protected static Uri normalizeUri(String uri) {
        Uri parsedUri = Uri.parse(uri);
        String fragment = parsedUri.getEncodedFragment();
        if (fragment == null || fragment.isEmpty()) {
            return parsedUri;
        }

        String query = parsedUri.getEncodedQuery();
        String mergedQuery = (query == null || query.isEmpty()) ? fragment : query + "&" + fragment;
        return parsedUri.buildUpon()
                .encodedQuery(mergedQuery)
                .encodedFragment(null)
                .build();
    }

    public static class Parser {

        Parser() {
        }

        /**
         * A link with "d" and "dk" is a SecureMessageLink (there "p" names the partner); a link
         * with "p" but without them is a ContractLink. Anything else, and any failure, gives null.
         */
        public SecureReaderLink parse(String url) {
            if (url == null) {
                return null;
            }

            try {
                Uri uri = normalizeUri(url);
                if (uri.getQueryParameter("d") != null && uri.getQueryParameter("dk") != null) {
                    return SecureMessageLink.parse(url);
                }

                if (uri.getQueryParameter("p") != null) {
                    return ContractLink.parse(url);
                }
            } catch (Exception e) {
                CrashReporter.getInstance().logException(e);
            }

            return null;
        }
    }
}
