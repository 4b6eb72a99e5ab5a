package com.pelmetia.mobile.secure;

import android.net.Uri;

import com.melletix.k9.DI;
import com.pelmetia.mobile.account.UserSettingsManager;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.template.CampaignDataExtractor;

/**
 * Immutable link to the secure reader. Domain and domain key are required: build() throws
 * IllegalArgumentException when either is unset. Every other field may be null and is then left
 * out of the URL.
 */
public class SecureMessageLink extends SecureReaderLink {
    private final String token;
    private final String version;
    private final String domain;
    private final String domainKey;
    private final String deviceId;
    private final String campaignId;
    private final String campaignTime;
    private final String source;
    private final String partner;
    private final String account;

    private SecureMessageLink(Builder builder) {
        this.token = builder.token;
        this.version = builder.version;
        // This check runs in build(), so a Builder that never had setDomain or setDomainKey called
        // fails here, and parse() returns null for a URL without "d" or "dk".
        this.domain = requireNonNull(builder.domain);
        this.domainKey = requireNonNull(builder.domainKey);
        this.deviceId = builder.deviceId;
        this.campaignId = builder.campaignId;
        this.campaignTime = builder.campaignTime;
        this.source = builder.source;
        this.partner = builder.partner;
        this.account = builder.account;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getToken() {
        return token;
    }

    public String getVersion() {
        return version;
    }

    public String getDomain() {
        return domain;
    }

    public String getDomainKey() {
        return domainKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccount() {
        return account;
    }

    public String toUrl() {
        // Version, domain, key, device and account are encoded as a query on a throwaway URI. Only
        // the encoded query string is kept, and it becomes the fragment of the real link. A
        // fragment is not sent to the server in an HTTP request, so these values stay out of the
        // request line.
        Uri.Builder deviceBuilder = Uri.parse("https://example.com/").buildUpon()
                .appendQueryParameter("v", version)
                .appendQueryParameter("d", domain)
                .appendQueryParameter("dk", domainKey);
        if (deviceId != null) {
            deviceBuilder.appendQueryParameter("di", deviceId);
        }

        if (hasAccount()) {
            deviceBuilder.appendQueryParameter("a", account);
        }

        // Example: version "2.0.0", domain "x" and key "k" give the fragment "v=2.0.0&d=x&dk=k".
        String fragment = deviceBuilder.build().getEncodedQuery();
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority(getAuthority())
                .path("start/")
                .encodedFragment(fragment);

        // Campaign id and time are written only as a pair. If either one is null, neither is
        // written.
        if (hasCampaign()) {
            builder.appendQueryParameter("c", campaignId);
            builder.appendQueryParameter("t", campaignTime);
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
        return campaignId != null && campaignTime != null;
    }

    private boolean hasPartner() {
        return partner != null;
    }

    private boolean hasAccount() {
        return account != null;
    }

    /**
     * Reads only v, d, dk, di and a, from the query or the fragment (toUrl() writes them into the
     * fragment). Campaign, source and partner are never restored. Any failure
     * is logged and turned into null: a null url, a missing "v" (setVersion rejects null), or a
     * missing "d" or "dk".
     */
    public static SecureMessageLink parse(String url) {
        try {
            // The raw input string becomes the token. This happens before the null check, so a
            // null url still fails on the next line.
            Builder builder = builder().setToken(url);
            Uri uri = normalizeUri(requireNonNull(url));
            builder.setVersion(uri.getQueryParameter("v"));
            String queryParameter = uri.getQueryParameter("d");
            if (queryParameter != null) {
                builder.setDomain(queryParameter);
            }

            queryParameter = uri.getQueryParameter("dk");
            if (queryParameter != null) {
                builder.setDomainKey(queryParameter);
            }

            queryParameter = uri.getQueryParameter("di");
            if (queryParameter != null) {
                builder.setDeviceId(queryParameter);
            }

            queryParameter = uri.getQueryParameter("a");
            if (queryParameter != null) {
                builder.setAccount(queryParameter);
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
     * version starts as "2.0.0". Every setter except setToken rejects null, so a field can only be
     * cleared by never setting it.
     */
    public static class Builder {
        String token;
        String version = "2.0.0";
        String domain;
        String domainKey;
        String deviceId;
        String campaignId;
        String campaignTime;
        String source;
        String partner;
        String account;

        private Builder() {
        }

        Builder setToken(String token) {
            this.token = token;
            return this;
        }

        Builder setVersion(String version) {
            this.version = requireNonNull(version);
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = requireNonNull(domain);
            return this;
        }

        public Builder setDomainKey(String domainKey) {
            this.domainKey = requireNonNull(domainKey);
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = requireNonNull(deviceId);
            return this;
        }

        /**
         * Both values are copied as they are. A null in either one makes hasCampaign() false, and
         * the campaign is dropped from the URL.
         */
        public Builder setCampaign(CampaignDataExtractor.CampaignData data) {
            requireNonNull(data);
            this.campaignId = data.campaignId;
            this.campaignTime = data.templateId;
            return this;
        }

        public Builder setAccount(String account) {
            this.account = requireNonNull(account);
            return this;
        }

        public SecureMessageLink build() {
            return new SecureMessageLink(this);
        }

        /**
         * Builds a fresh link on each call, so the domain and key checks run here too.
         */
        public String toUrl() {
            return build().toUrl();
        }
    }
}
