/*
 * Caches a user's server settings, app id bundle and search key in memory and in a private
 * preferences file, and refreshes them from the auth and policy services. A refresh runs on a
 * single-thread executor: requestUserSettings calls the service, retryFetch queues at most three
 * more attempts between successful applies, and on success fetchSettings updates encryption
 * features, org key, template and search key, then stores the settings. getCachedUserSettings and
 * getCachedAppIdBundle read preferences only while their field is null. EventBus links the pieces:
 * settings older than five days post a ResetEvent that triggers a refresh, and a missing app id or
 * a credential error posts a SyncEvent that refetches the bundle.
 */
package com.pelmetia.mobile.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.DI;
import com.melletix.k9.EmailAddressValidator;
import com.pelmetia.mobile.EnvironmentConfig;
import com.pelmetia.mobile.FeatureFlags;
import com.pelmetia.mobile.analytics.Analytics;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.api.ApiConstants;
import com.pelmetia.mobile.api.AuthServiceFactory;
import com.pelmetia.mobile.api.PolicyServiceFactory;
import com.pelmetia.mobile.api.PelmetiaAuthorizationHeader;
import com.pelmetia.mobile.api.dto.AccountPermissions;
import com.pelmetia.mobile.api.dto.AppIdBundle;
import com.pelmetia.mobile.api.dto.AppIdBundleResponse;
import com.pelmetia.mobile.api.dto.ErrorResponse;
import com.pelmetia.mobile.api.dto.Organization;
import com.pelmetia.mobile.api.dto.PublicKeyInfo;
import com.pelmetia.mobile.api.dto.UserSettings;
import com.pelmetia.mobile.api.dto.UserSettingsResponse;
import com.pelmetia.mobile.common.JsonMapper;
import com.pelmetia.mobile.common.UuidValidator;
import com.pelmetia.mobile.config.account.ClientConfigManager;
import com.pelmetia.mobile.events.ResetEvent;
import com.pelmetia.mobile.events.SyncEvent;
import com.pelmetia.mobile.keys.ClientKeyManager;
import com.pelmetia.mobile.encoding.KeyParser;
import com.pelmetia.mobile.template.TemplateManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

import okio.ByteString;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserSettingsManager {
    /**
     * Shared by the static accessors and the instance methods; null means nothing has been read
     * yet or nothing valid is stored.
     */
    private static AppIdBundle cachedAppIdBundle = null;
    private static UserSettings cachedUserSettings= null;
    
    /**
     * A single worker thread, so refreshes and their retries run one after another in the order
     * they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final JsonMapper serializer = new JsonMapper();
    private final TemplateManager templateManager;
    private final ClientKeyManager keyStore;
    private final KeyParser keyParser;
    private final ClientConfigManager encryptionConfig;

    /**
     * The hex-encoded key as stored under cached_search_key; null when the settings carry none or
     * fetching it failed.
     */
    private String searchKey;
    /**
     * Set when an app id bundle was loaded from preferences or fetched settings were applied;
     * cleared by clearCache.
     */
    private boolean loaded = false;
    private boolean pending = false;
    private boolean searchEnabled = false;
    /**
     * Counts retries scheduled since the last successful apply; retryFetch caps it at three and
     * applyUserSettings resets it.
     */
    private int retryCount = 0;
    private Context context;
    private static UserSettingsManager instance;

    private UserSettingsManager(
            TemplateManager templateManager,
            ClientKeyManager keyStore,
            KeyParser keyParser,
            ClientConfigManager encryptionConfig) {
        this.context = DI.get(Context.class);
        this.templateManager = templateManager;
        this.keyStore = keyStore;
        this.keyParser = keyParser;
        this.encryptionConfig = encryptionConfig;

        // The stored cache is read before first use. reload applies the staleness check, which may
        // post a ResetEvent; this manager subscribes first, so it hears that one too.
        EventBus.getDefault().register(this);
        reload();
        loadAppIdBundle();
    }

    /** Stale cached settings: they are fetched again for the default account. */
    public void onEvent(ResetEvent event) {
        Account account = Preferences.getPreferences(context).getDefaultAccount();
        if (account != null) {
            refreshFromAccount(account);
        }
    }

    /** No app id kept, or the server doesn't know it: the default account's bundle is fetched again. */
    public void onEvent(SyncEvent event) {
        Account account = Preferences.getPreferences(context).getDefaultAccount();
        if (account != null) {
            fetchAppIdBundle(new PelmetiaAuthorizationHeader(account),
                    DI.get(PelmetiaSettingsRepository.class).loadSettings(account.getUuid()).isPelmetiaActivated());
        }
    }

    /**
     * Lazily creates the single instance. The constructor reads preferences and subscribes to the
     * event bus, so the first call does that work on the calling thread.
     */
    public static UserSettingsManager getInstance(){
        if (instance == null){
            TemplateManager templateManager = TemplateManager.create(DI.get(Context.class));
            ClientKeyManager keyStore = ClientKeyManager.create();
            KeyParser keyParser = new KeyParser();
            ClientConfigManager encryptionConfig = DI.get(ClientConfigManager.class);

            instance = new UserSettingsManager(templateManager, keyStore, keyParser, encryptionConfig);
        }

        return instance;
    }
    
    /**
     * Reads the bundle straight from preferences on each call instead of using the static field.
     * It returns null when none is stored, when the stored one is invalid, or when reading fails.
     */
    public static String getUserId(){
        final AppIdBundle appIdBundle = getInstance().readCachedAppIdBundleOrNull();
        return appIdBundle != null ? appIdBundle.getUserId() : null;
    }

    /**
     * Reads preferences only while the static field is null; after that it returns the field
     * without rereading.
     */
    public static AppIdBundle getCachedAppIdBundle() {
        if (cachedAppIdBundle == null){
            cachedAppIdBundle = getInstance().readAppIdBundleSafe();
        }

        return cachedAppIdBundle;
    }
    
    /**
     * The static field takes the bundle even when saveAppIdBundle rejects it as invalid and leaves
     * preferences unchanged.
     */
    public static void storeAppIdBundle(AppIdBundle appIdBundle) {
        cachedAppIdBundle = appIdBundle;
        getInstance().saveAppIdBundle(appIdBundle);
    }

    /**
     * Reads with the staleness check on, so a first read of settings older than five days also
     * posts a ResetEvent.
     */
    public static UserSettings getCachedUserSettings() {
        if (cachedUserSettings == null){
            cachedUserSettings = getInstance().readCachedUserSettings(true);
        }

        return cachedUserSettings;
    }

    public void refreshFromAccount(final Account account) {
        final PelmetiaAuthorizationHeader header = new PelmetiaAuthorizationHeader(account);
        // The cached fallback is used only for accounts whose stored settings show Pelmetia as
        // activated.
        final boolean useCache = DI.get(PelmetiaSettingsRepository.class).loadSettings(account.getUuid()).isPelmetiaActivated();

        refreshSettingsAsync(header, useCache);
    }

    /**
     * Returns at once; the fetch runs later on the manager's single worker thread.
     */
    public void refreshSettingsAsync(final PelmetiaAuthorizationHeader header, final boolean useCache) {
        Log.d("UserSettingsManager", "Refreshing user settings");

        executor.submit(new Runnable() {
            @Override
            public void run() {
                fetchSettings(header, useCache);
            }
        });
    }

    /**
     * Asynchronous: Retrofit calls success or failure later. On failure the stored bundle is
     * reloaded only when both the cache fallback flag and useCache are set; otherwise the static
     * field keeps its previous value.
     */
    public void fetchAppIdBundle(final PelmetiaAuthorizationHeader header, final boolean useCache){
        AuthServiceFactory.createAuthService()
            .fetchAppIdBundle(header.toHeaderValue(), new Callback<AppIdBundleResponse.List>() {
                @Override
                public void success(AppIdBundleResponse.List appIdBundles, Response response) {
                    handleResponse(appIdBundles, response);
                }

                public void handleResponse(AppIdBundleResponse.List appIdBundles, Response response) {
                    // Only the first bundle in the response is used; an empty list caches none.
                    cachedAppIdBundle = appIdBundles.isEmpty() ? null : appIdBundles.get(0);

                    if (cachedAppIdBundle != null) {
                        saveAppIdBundle(cachedAppIdBundle);

                        // Whenever a bundle is cached, its user id, if present, tags analytics and
                        // crash reports.
                        final String userId = cachedAppIdBundle.getUserId();
                        if (userId != null) {
                            Analytics.getInstance().setUserId(userId);
                            CrashReporter.getInstance().setUserIdentifier(userId);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Timber.d("attempt to get appIdBundle from cache");

                    if (FeatureFlags.isCacheFallbackEnabled() && useCache) {
                        getInstance().loadAppIdBundle();
                    }
                }
            });
    }

    /**
     * Loads the stored cache with the five-day staleness check and returns whether an app id
     * bundle was found.
     */
    public boolean reload(){
        return loadCache(true);
    }

    /**
     * The same load without the staleness check, so a fallback read from retryFetch never posts a
     * ResetEvent.
     */
    private boolean loadCachedOnly(){
        return loadCache(false);
    }

    /**
     * Clearing first means a failed read leaves the settings null and loaded false. All three
     * values are read before any field is assigned, so an exception in any read keeps the previous
     * bundle and search key. The result depends only on the bundle: stored settings without a
     * valid bundle still return false.
     */
    private boolean loadCache(boolean extendTTL) {
        clearCache();

        try {
            final UserSettings userSettings = readCachedUserSettings(extendTTL);
            final AppIdBundle appIdBundle = readAppIdBundleSafe();
            final String searchKey = readSearchKey();

            cachedUserSettings = userSettings;
            cachedAppIdBundle = appIdBundle;
            this.searchKey = searchKey;

            this.loaded = (cachedAppIdBundle != null);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }

        return loaded;
    }

    /**
     * Without cached settings, returns a new permissions object with forward enforcement, revoke
     * and expiration turned off.
     */
    public AccountPermissions getPermissions() {
        if (getCachedUserSettings() != null){
            return getCachedUserSettings().getPermissions();
        }

        AccountPermissions permissions = new AccountPermissions();
        permissions.setCanEnableForwardEnforcement(false);
        permissions.setCanRevoke(false);
        permissions.setCanSetExpiration(false);

        return permissions;
    }

    /**
     * Lists expiration and forward only when policy creation is allowed; otherwise the list is
     * empty.
     */
    public List<String> getPolicyFeatures() {
        AccountPermissions permissions = getPermissions();
        boolean canCreatePolicies = permissions != null && permissions.getCanCreatePolicies();

        List<String> features = new ArrayList<String>();
        if (canCreatePolicies) {
            features.add("expiration");
            features.add("forward");
        }

        return features;
    }

    /**
     * The policy features plus print and copy, which are added in every case. For example, without
     * policy rights the list is [print, copy].
     */
    public List<String> getAllowedFeatures() {
        AccountPermissions permissions = getPermissions();
        boolean canCreatePolicies = permissions != null && permissions.getCanCreatePolicies();

        List<String> features = new ArrayList<String>();
        if (canCreatePolicies) {
            features.add("expiration");
            features.add("forward");
        }

        features.add("print");
        features.add("copy");

        return features;
    }

    public boolean canSearchEncryptedEmails() {
        AccountPermissions permissions = getPermissions();
        return permissions != null && permissions.getCanSearchEncryptedEmails();
    }

    public boolean canIndexEncryptedEmails() {
        AccountPermissions permissions = getPermissions();
        return permissions != null && permissions.getCanIndexEncryptedEmails();
    }

    /**
     * A missing bundle or app id first triggers a read from preferences. If that also finds
     * nothing, a SyncEvent starts a server fetch that completes later, so this call still builds
     * from whatever is cached now.
     */
    public String getAuthorizationHeader() {
        if ((getCachedAppIdBundle() ==null || getCachedAppIdBundle().getAppId() == null) && !loadAppIdBundle()) {
            EventBus.getDefault().post(new SyncEvent());
        }

        PelmetiaAuthorizationHeader header = new PelmetiaAuthorizationHeader();
        // With no bundle cached, the null access throws and the catch returns a header built from
        // empty provider values.
        try {
            header.addProvider(cachedAppIdBundle.getAppId(), cachedAppIdBundle.getUserId());
            return header.toHeaderValue();
        } catch (Exception ex) {
            return new PelmetiaAuthorizationHeader()
                    .addProvider("", "")
                    .toHeaderValue();
        }
    }

    /**
     * Decodes the stored hex string: for example, "0a1b" gives the two bytes 0x0a and 0x1b.
     * Returns null when no key is held.
     */
    public byte[] getSearchKeyBytes(){
        return searchKey == null ? null : ByteString.decodeHex(searchKey).toByteArray();
    }

    /**
     * Requires a bundle in the static field; there is no fallback to preferences here.
     */
    public Set<String> getAuthorizedDomains(){
        return cachedAppIdBundle.getAuthorizedDomains();
    }

    public boolean isSearchEnabled(){
        return searchEnabled;
    }

    public void setSearchEnabled(boolean enabled){
        searchEnabled = enabled;
    }

    private void saveAppIdBundle(AppIdBundle appIdBundle) {
        // Keeps preferences free of invalid bundles. A value written through Base64.encode must be read
        // back through readPref, which applies Base64.decode.
        if (!isValidAppIdBundle(appIdBundle))
            return;

        String json = serializer.toJson(appIdBundle);
        getPreferences().edit().putString("cached_appid_bundle", com.melletix.k9.mail.filter.Base64.encode(json)).apply();
    }

    /**
     * Returns null when nothing valid is stored, or when reading throws an IOException, which is
     * also reported.
     */
    private AppIdBundle readAppIdBundleSafe(){
        AppIdBundle bundle = null;
        try {
            bundle = readCachedAppIdBundle();
        } catch (IOException ex) {
            CrashReporter.getInstance().logException(ex);
            Timber.d("no cached appIdBundle");
        }
        return bundle;
    }

    /**
     * An empty preference value means nothing is stored and yields null; stored JSON that fails
     * isValidAppIdBundle also yields null.
     */
    private AppIdBundle readCachedAppIdBundle() throws IOException {
        String json = readPref("cached_appid_bundle");
        
        AppIdBundle bundle = null;
        if (!json.isEmpty()) {
            bundle = serializer.fromJson(json, AppIdBundle.class);
            
            if (!isValidAppIdBundle(bundle))
                return null;
        }
        
        return bundle;
    }

    /**
     * Like readAppIdBundleSafe, but catches every exception type and only logs it, without
     * reporting.
     */
    private AppIdBundle readCachedAppIdBundleOrNull(){
        try {
            return readCachedAppIdBundle();
        } catch (Exception e) {
            Timber.e(e, "Error retrieving cached AppIdBundle");
        }

        return null;
    }
    
    /**
     * Replaces the static field with the stored bundle, or with null, and reports whether one was
     * found.
     */
    private boolean loadAppIdBundle(){
        cachedAppIdBundle = readAppIdBundleSafe();
        return cachedAppIdBundle != null;
    }

    /**
     * Returns null when no timestamp was written; otherwise it parses the text that
     * cacheUserSettings wrote from DateTime.now().
     */
    private DateTime readCachedSettingsTime(){
        String cachedSettingsTime = readPref("cached_user_settings_datetime");

        return cachedSettingsTime.equals("")
                ? null
                : DateTime.parse(readPref("cached_user_settings_datetime"));
    }

    /**
     * All cached values live in this one private preferences file.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("cached_user_settings", Context.MODE_PRIVATE);
    }

    /**
     * Decodes values written with Base64.encode. The search key is stored without encoding and is
     * read through readSearchKey instead.
     */
    private String readPref(String pref){
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return "";

        String encodedValue = prefs.getString(pref, "");
        return com.melletix.k9.mail.filter.Base64.decode(encodedValue);
    }

    /**
     * Writes the settings JSON and the current time in one edit, so the timestamp used by the
     * five-day check belongs to these settings. A serialization failure is reported and leaves the
     * old values in place.
     */
    private void cacheUserSettings(UserSettings userSettings) {
        // fails early when the preferences are missing
        userSettings.getOrgLanguages();
        userSettings.getPreferences().getLocale();

        try {
            String userSettingsBlob = serializer.toJson(userSettings);
            getPreferences().edit()
                .putString("cached_user_settings", com.melletix.k9.mail.filter.Base64.encode(userSettingsBlob))
                .putString("cached_user_settings_datetime", com.melletix.k9.mail.filter.Base64.encode(DateTime.now().toString()))
                .apply();
        } catch (Exception ex) {
            CrashReporter.getInstance().logException(ex);
        }
    }

    /**
     * Null removes the key; otherwise the hex string is stored as is, without Base64. The
     * in-memory copy is updated before the asynchronous apply.
     */
    private void saveSearchKey(String searchKey) {
        SharedPreferences.Editor editor = getPreferences().edit();

        if (searchKey == null)
            editor.remove("cached_search_key");
        else 
            editor.putString("cached_search_key", searchKey);

        this.searchKey = searchKey;
        editor.apply();
    }

	/**
	 * Needs a non-null bundle. It requires a user id that is a valid email address and an app id
	 * in UUID form.
	 */
	private boolean isValidAppIdBundle(AppIdBundle bundle) {
		return bundle.getUserId() != null 
				&& new EmailAddressValidator().isValidAddressOnly(bundle.getUserId()) 
				&& bundle.getAppId() != null 
				&& UuidValidator.isUuid(bundle.getAppId());
	}

	/**
	 * Leaves the app id bundle and the search key untouched.
	 */
	private void clearCache() {
        loaded = false;
        cachedUserSettings = null;
    }

    /**
     * A successful apply resets the retry budget, so a later failure gets three retries again.
     */
    private void applyUserSettings(UserSettings userSettings) {
        cachedUserSettings = userSettings;
        loaded = true;
        cacheUserSettings(cachedUserSettings);
        retryCount = 0;
    }

    /**
     * When the flag is true and the stored timestamp is more than five days old, a ResetEvent is
     * posted, but the stale settings are still parsed and returned. For example, settings stored 6
     * days ago post the event; settings stored 4 days ago do not. An IOException is reported and
     * yields null.
     */
    private UserSettings readCachedUserSettings(boolean extendTTL) {
        UserSettings userSettings = null;

        try {
            String json = readPref("cached_user_settings");
            if (json.isEmpty())
                return null;

            if (extendTTL) {
                DateTime cacheTime = readCachedSettingsTime();
                DateTime timeNow = new DateTime();

                if (cacheTime != null && timeNow.isAfter(cacheTime.plusDays(5))) {
                    // cached settings have gone stale
                    EventBus.getDefault().post(new ResetEvent());
                }
            }

            userSettings = serializer.fromJson(json, UserSettings.class);
        } catch (IOException ex) {
            CrashReporter.getInstance().logException(ex);
        }

        return userSettings;
    }

    private String readSearchKey(){
        SharedPreferences prefs = getPreferences();
        return prefs.getString("cached_search_key", null);
    }

    private void fetchSettings(PelmetiaAuthorizationHeader header,
                               boolean useCache) {
        // Null means the request failed or returned an error, and then none of the steps below
        // run.
        UserSettings userSettings = requestUserSettings(header, useCache);

        // Order matters. The encryption config is fetched again before the org key upload, which itself
        // builds the authorization header. The search key is saved before applyUserSettings marks
        // the cache as loaded.
        if (userSettings != null) {
            resetEncryptionConfig();
            saveOrgKey(userSettings);
            applyTemplate(userSettings);
            updateSearchKey(userSettings, header);
            applyUserSettings(userSettings);
        }
    }

    private void resetEncryptionConfig(){
        encryptionConfig.fetchFeatures();
    }

    /**
     * Uploads only when encryption is enabled and the org key is an RSA key with a payload.
     */
    private void saveOrgKey(final UserSettings userSettings){
        if (FeatureFlags.isEncryptionDisabled())
            return;

        if (isRsaKey(userSettings.getOrgPublicKey())) {
            keyStore.ensureUploaded(getAuthorizationHeader());
        }
    }

    /**
     * Runs synchronously on the worker thread. Network errors return null without a retry, while
     * other Retrofit errors and an empty list go through retryFetch. An error entry in the first
     * element is handled and clears the in-memory settings.
     */
    private UserSettings requestUserSettings(PelmetiaAuthorizationHeader header, boolean useCache){
        UserSettingsResponse.List list;
        try {
            list = AuthServiceFactory.createAuthService()
                    .getUserSettings(header.toHeaderValue());
        } catch (RetrofitError ex) {
            if (ex.getKind() != RetrofitError.Kind.NETWORK) {
                retryFetch(header, useCache);
            }
            return null;
        }

        if (list.size() < 1) {
            retryFetch(header, useCache);
            return null;
        }

        UserSettingsResponse userSettings = list.get(0);
        ErrorResponse error = userSettings.getError();

        if (error != null) {
            handleError(error);
            clearCache();
            return null;
        }

        return userSettings;
    }

    /**
     * A template URI downloads and stores the template; no URI clears the stored one.
     */
    private void applyTemplate(UserSettings userSettings){
        String blobUri = userSettings.getTemplateUri();
        if (blobUri != null) {
            templateManager.downloadAndStore(blobUri);
        } else {
            templateManager.clear();
        }
    }

    private void updateSearchKey(UserSettings userSettings, PelmetiaAuthorizationHeader header){
        // remove the locally-stored key if the settings have no search key or an error is encountered
        if (!userSettings.hasSearchKey()) {
            saveSearchKey((String)null);
        } else {
            try {
                saveSearchKey(PolicyServiceFactory.createPolicyService()
                        .getSearchKey(header.toHeaderValue()).getKey());
            } catch (RetrofitError e) {
                Response response = e.getResponse();
                // Network failures and 404 responses are not reported: a 500 is logged, a 404 is
                // not. In every failure case the key is removed.
                if (e.getKind() != RetrofitError.Kind.NETWORK && (response == null || response.getStatus() != 404)) {
                    CrashReporter.getInstance().logException(e);
                }

                saveSearchKey((String)null);
            }
        }
    }

    /**
     * The fallback reload runs first, then the retries. With retryCount at 0, 1 or 2 a new fetch
     * is queued; at 3 nothing more is queued until a successful apply resets the count. Retries
     * queue behind the current task on the single worker thread.
     */
    private void retryFetch(PelmetiaAuthorizationHeader header, boolean useCache){
        if (FeatureFlags.isCacheFallbackEnabled() && useCache) {
            Timber.i("attempt to get settings from cache");
            loadCachedOnly();
        }

        if (retryCount < 3) {
            refreshSettingsAsync(header, useCache);
            retryCount++;
        }
    }

    /**
     * Only the invalid credential combination error posts a SyncEvent to refetch the app id
     * bundle; any other error just ends the refresh.
     */
    private void handleError(final ErrorResponse errorResponse) {
        if (ApiConstants.CredentialErrors.invalidCredentialComboError.equals(errorResponse.getName())) {
            EventBus.getDefault().post(new SyncEvent());
        }
    }

    /**
     * Returns null when encryption is disabled, no settings are cached, or the org key is not RSA
     * with a payload. Otherwise it parses the PEM payload and pairs the key with its fingerprint
     * and the org id, which is null when there is no org.
     */
    public CksPublicKey getOrgKey() {
        if (FeatureFlags.isEncryptionDisabled())
            return null;

        UserSettings userSettings = getCachedUserSettings();
        if (userSettings == null)
            return null;

        PublicKeyInfo info = userSettings.getOrgPublicKey();
        if (isRsaKey(info)) {
            PublicKey key = keyParser.parsePublicKeyPem(info.payload);
            Organization org = userSettings.getOrg();
            String orgUUID = org != null ? org.id : null;
            String orgFingerprint = info.fingerprint;
            return new CksPublicKey(key, orgFingerprint, orgUUID);
        }

        return null;
    }

    private boolean isRsaKey(PublicKeyInfo publicKeyInfo){
        return publicKeyInfo != null && "rsa".equals(publicKeyInfo.type) && publicKeyInfo.payload != null;
    }

    /**
     * Delegates to the encryption config, whose features are fetched again on each successful
     * settings refresh.
     */
    public boolean isEncryptionAvailable() {
        return encryptionConfig.isMessageIntegrityAes256GcmEnabled();
    }

    /**
     * False when no settings or no permissions are cached.
     */
    public static boolean shouldShowMetadataValidation() {
        UserSettings us = getCachedUserSettings();
        if (us == null)
            return false;

        AccountPermissions p = us.getPermissions();
        if (p == null)
            return false;

        return p.getMessageIntegrityShowMetadataValidationUI();
    }
    
    /**
     * Passes the cached settings, which may be null; AccessPolicy treats null as allowed.
     */
    public boolean isAccountAllowed() {
        return AccessPolicy.isAllowedForAccount(getCachedUserSettings());
    }
    
    private String getSecureAppsHost() {
        UserSettings settings = getCachedUserSettings();
        if(settings != null){
            String secureAppsBaseUrl = settings.getSecureAppsBaseUrl();
            if(secureAppsBaseUrl != null){
                return secureAppsBaseUrl.replaceFirst("https://", "");
            }
        }
        return null;
    }

    /**
     * Uses the environment's secure host when the settings give no base URL.
     */
    public String getSecureAppsBaseUrlOrDefault(){
        String host = getSecureAppsHost();
        return host != null ? host :  EnvironmentConfig.getCurrentConfig().getSecureHost();
    }


}
