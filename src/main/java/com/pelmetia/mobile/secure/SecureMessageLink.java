package com.pelmetia.mobile.secure;

import android.net.Uri;

import com.melletix.k9.DI;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.template.CampaignDataExtractor;

/**
 * Immutable link to the secure reader. Metadata URL and metadata key are required: build() throws
 * IllegalArgumentException when either is unset. Every other field may be null and is then left
 * out of the URL.
 */
public class SecureMessageLink extends SecureReaderLink {
    private final String originalUrl;
    private final String version;
    private final String metadataUrl;
    private final String metadataKey;
    private final String metadataIv;
    private final String campaignId;
    private final String templateId;
    private final String source;
    private final String partner;
    private final String tdoId;

    private SecureMessageLink(Builder builder) {
        this.originalUrl = builder.originalUrl;
        this.version = builder.version;
        // This check runs in build(), so a Builder that never had setMetadataUrl or setMetadataKey
        // called fails here, and parse() returns null for a URL without "d" or "dk".
        this.metadataUrl = requireNonNull(builder.metadataUrl);
        this.metadataKey = requireNonNull(builder.metadataKey);
        this.metadataIv = builder.metadataIv;
        this.campaignId = builder.campaignId;
        this.templateId = builder.templateId;
        this.source = builder.source;
        this.partner = builder.partner;
        this.tdoId = builder.tdoId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getVersion() {
        return version;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public String getMetadataKey() {
        return metadataKey;
    }

    public String getMetadataIv() {
        return metadataIv;
    }

    public String getTdoId() {
        return tdoId;
    }

    public String toUrl() {
        // Version, metadata URL, key, IV and tdoId are encoded as a query on a throwaway URI. Only
        // the encoded query string is kept, and it becomes the fragment of the real link. A
        // fragment is not sent to the server in an HTTP request, so these values stay out of the
        // request line.
        Uri.Builder fragmentBuilder = Uri.parse("https://example.com/").buildUpon()
                .appendQueryParameter("v", version)
                .appendQueryParameter("d", metadataUrl)
                .appendQueryParameter("dk", metadataKey);
        if (metadataIv != null) {
            fragmentBuilder.appendQueryParameter("di", metadataIv);
        }

        if (hasTdoId()) {
            fragmentBuilder.appendQueryParameter("a", tdoId);
        }

        // Example: version "2.0.0", metadata URL "x" and key "k" give the fragment "v=2.0.0&d=x&dk=k".
        String fragment = fragmentBuilder.build().getEncodedQuery();
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getAuthority())
                .path("start/")
                .encodedFragment(fragment);

        // Campaign id and template id are written only as a pair. If either one is null, neither is
        // written.
        if (hasCampaign()) {
            builder.appendQueryParameter("c", campaignId);
            builder.appendQueryParameter("t", templateId);
        }

        if (hasSource()) {
            builder.appendQueryParameter("s", source);
        }

        if (hasPartner()) {
            builder.appendQueryParameter("p", partner);
        }

        return builder.build().toString();
    }

    @Override
    public String toString() {
        return toUrl();
    }

    /**
     * Read from the user settings on every toUrl() call, so the link follows the current setting.
     * Protected so a subclass can supply another authority.
     */
    protected String getAuthority() {
        return DI.get(UserSettingsManager.class).getSecureAppsBaseUrlOrDefault();
    }

    private boolean hasSource() {
        return source != null;
    }

    private boolean hasCampaign() {
        return campaignId != null && templateId != null;
    }

    private boolean hasPartner() {
        return partner != null;
    }

    private boolean hasTdoId() {
        return tdoId != null;
    }

    /**
     * Reads only v, d, dk, di and a, from the query or the fragment (toUrl() writes them into the
     * fragment). Campaign, source and partner are never restored. Any failure
     * is logged and turned into null: a null url, a missing "v" (setVersion rejects null), or a
     * missing "d" or "dk".
     */
    public static SecureMessageLink parse(String url) {
        try {
            // The raw input string becomes the original URL. This happens before the null check, so a
            // null url still fails on the next line.
            Builder builder = builder().setOriginalUrl(url);
            Uri uri = normalizeUri(requireNonNull(url));
            builder.setVersion(uri.getQueryParameter("v"));
            String queryParameter = uri.getQueryParameter("d");
            if (queryParameter != null) {
                builder.setMetadataUrl(queryParameter);
            }

            queryParameter = uri.getQueryParameter("dk");
            if (queryParameter != null) {
                builder.setMetadataKey(queryParameter);
            }

            queryParameter = uri.getQueryParameter("di");
            if (queryParameter != null) {
                builder.setMetadataIv(queryParameter);
            }

            queryParameter = uri.getQueryParameter("a");
            if (queryParameter != null) {
                builder.setTdoId(queryParameter);
            }

            return builder.build();
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException. parse() catches both
     * alike.
     */
    private static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Argument can't be null");
        }
        return obj;
    }

    /**
     * version starts as "2.0.0". Every setter except setOriginalUrl rejects null, so a field can
     * only be cleared by never setting it.
     */
    public static class Builder {
        String originalUrl;
        String version = "2.0.0";
        String metadataUrl;
        String metadataKey;
        String metadataIv;
        String campaignId;
        String templateId;
        String source;
        String partner;
        String tdoId;

        private Builder() {
        }

        Builder setOriginalUrl(String originalUrl) {
            this.originalUrl = originalUrl;
            return this;
        }

        Builder setVersion(String version) {
            this.version = requireNonNull(version);
            return this;
        }

        public Builder setMetadataUrl(String metadataUrl) {
            this.metadataUrl = requireNonNull(metadataUrl);
            return this;
        }

        public Builder setMetadataKey(String metadataKey) {
            this.metadataKey = requireNonNull(metadataKey);
            return this;
        }

        public Builder setMetadataIv(String metadataIv) {
            this.metadataIv = requireNonNull(metadataIv);
            return this;
        }

        /**
         * Both values are copied as they are. A null in either one makes hasCampaign() false, and
         * the campaign is dropped from the URL.
         */
        public Builder setCampaign(CampaignDataExtractor.CampaignData data) {
            requireNonNull(data);
            this.campaignId = data.campaignId;
            this.templateId = data.templateId;
            return this;
        }

        public Builder setTdoId(String tdoId) {
            this.tdoId = requireNonNull(tdoId);
            return this;
        }

        public SecureMessageLink build() {
            return new SecureMessageLink(this);
        }

        /**
         * Builds a fresh link on each call, so the metadata URL and key checks run here too.
         */
        public String toUrl() {
            return build().toUrl();
        }
    }
}
