/*
 * Routes account-type work to the registered Backend whose type matches the leading letters of a
 * URI. getBackend caches one BackendApi per account uuid, together with the store URI it was built
 * from, and builds a new one when the account's URI no longer matches. The four URI methods pick a
 * backend the same way. When no backend has the type, they fall back to ImapStore for store URIs
 * and SmtpTransport for transport URIs.
 */
package com.melletix.k9.backend;

import com.melletix.k9.Account;
import com.melletix.k9.backend.api.BackendApi;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.imap.ImapStore;
import com.melletix.k9.mail.transport.smtp.SmtpTransport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the backend of an account by the scheme of its store URI, keeps one BackendApi per account
 * (rebuilt when the URI changes), and codes server settings as store and transport URIs. IMAP and
 * SMTP URIs are coded by the mail core's store and transport.
 */
public class BackendManager {
    private final Map<String, Backend> backends = new HashMap<>();
    private final Map<String, BackendApi> backendApis = new HashMap<>();
    /**
     * The store URI each cached BackendApi was built from, keyed by account uuid like backendApis.
     */
    private final Map<String, String> backendStoreUris = new HashMap<>();

    public BackendManager(List<Backend> backends) {
        for (Backend backend : backends) {
            // If two backends report the same type, the later one in the list replaces the earlier
            // one.
            this.backends.put(backend.getType(), backend);
        }
    }

    /**
     * @throws MessagingException if the account's store URI has no backend (e.g. IMAP, which the
     *         controller reaches through its store)
     */
    public synchronized BackendApi getBackend(Account account) throws MessagingException {
        String storeUri = account.getStoreUri();
        String uuid = account.getUuid();
        BackendApi backendApi = backendApis.get(uuid);
        // An account whose store URI has changed since the cached API was built gets a new
        // BackendApi from the backend for the new URI's type. Both maps are then overwritten for
        // that uuid.
        if (backendApi == null || !storeUri.equals(backendStoreUris.get(uuid))) {
            Backend backend = backends.get(typeOf(storeUri));
            if (backend == null) {
                throw new MessagingException("No backend for account " + uuid);
            }
            backendApi = backend.createBackendApi(account);
            backendApis.put(uuid, backendApi);
            backendStoreUris.put(uuid, storeUri);
        }
        return backendApi;
    }

    public ServerSettings decodeStoreUri(String storeUri) {
        Backend backend = backends.get(typeOf(storeUri));
        // Any type without a registered backend, not just IMAP, is decoded by ImapStore. The two
        // create methods below choose by serverSettings.type instead of parsing a URI.
        return backend != null ? backend.decodeStoreUri(storeUri) : ImapStore.decodeUri(storeUri);
    }

    public String createStoreUri(ServerSettings serverSettings) {
        Backend backend = backends.get(serverSettings.type);
        return backend != null ? backend.createStoreUri(serverSettings) : ImapStore.createUri(serverSettings);
    }

    public ServerSettings decodeTransportUri(String transportUri) {
        Backend backend = backends.get(typeOf(transportUri));
        return backend != null ? backend.decodeTransportUri(transportUri) : SmtpTransport.decodeUri(transportUri);
    }

    public String createTransportUri(ServerSettings serverSettings) {
        Backend backend = backends.get(serverSettings.type);
        return backend != null ? backend.createTransportUri(serverSettings) : SmtpTransport.createUri(serverSettings);
    }

    /** "eas" for "eas://...", "imap" for "imap+ssl+://...". */
    private static String typeOf(String uri) {
        // Counts leading letters only, so an empty URI, or one starting with a digit or symbol,
        // yields the empty type.
        int end = 0;
        while (end < uri.length() && Character.isLetter(uri.charAt(end))) {
            end++;
        }
        return uri.substring(0, end);
    }
}
