package com.pelmetia.mobile.keys;

import android.content.Context;
import android.content.SharedPreferences;

import com.melletix.k9.DI;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.api.accounts.AccountsService;
import com.pelmetia.mobile.api.accounts.AccountsServiceProvider;
import com.pelmetia.mobile.api.dto.PublicKeyRequest;
import com.pelmetia.mobile.encoding.KeyEncoder;
import com.pelmetia.mobile.encoding.KeyPairGenerator;
import com.pelmetia.mobile.encoding.KeyParser;

import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Manages an RSA keypair for use by the client application.
 *
 * The key pair is created and stored on the device, and the public key is uploaded to the
 * accounts server.
 */
public class ClientKeyManager {
    /**
     * Preference keys. clearKeys removes all three. hasKeys needs both key entries, so a lone
     * public or private key counts as no keys.
     */
    private static final String PREF_UPLOADED_PUBLIC_KEY = "uploadedPublicKey";
    private static final String PREF_PRIVATE_KEY = "privateKey";
    private static final String PREF_PUBLIC_KEY = "publicKey";

    private final SharedPreferences preferences;
    private final KeyPairGenerator keyPairGenerator;
    private final KeyEncoder keyEncoder;
    private final KeyParser keyParser;

    /**
     * All state lives in the private "client_key_manager" preferences file, so every instance
     * built here reads and writes the same keys.
     */
    public static ClientKeyManager create() {
        SharedPreferences preferences = DI
                .get(Context.class)
                .getSharedPreferences("client_key_manager", Context.MODE_PRIVATE);
        KeyPairGenerator keyPairGenerator = new KeyPairGenerator();
        KeyEncoder keyEncoder = new KeyEncoder();
        KeyParser keyParser = new KeyParser();
        return new ClientKeyManager(preferences, keyPairGenerator, keyEncoder, keyParser);
    }

    private ClientKeyManager(
            SharedPreferences preferences,
            KeyPairGenerator keyPairGenerator,
            KeyEncoder keyEncoder,
            KeyParser keyParser) {
        this.preferences = preferences;
        this.keyPairGenerator = keyPairGenerator;
        this.keyEncoder = keyEncoder;
        this.keyParser = keyParser;
    }

    /**
     * Ensure that the keyserver has the RSA public key.
     *
     * If there is no key created on the device then it will be created.
     * If the key has already been uploaded to the key server, then no action is taken.
     */
    public void ensureUploaded(String authHeader) {
        // Generation must come first because it also resets the uploaded flag to false. A freshly
        // generated pair is therefore always uploaded by the next step.
        if (!hasKeys()) {
            generateAndStoreKeys();
        }
        if (!isUploaded()) {
            uploadPublicKey(authHeader);
        }
    }

    /**
     * Remove the saved keys from the preferences.
     */
    public void clearKeys() {
        // After this, getPrivateKey and getPublicKey return null, and the next ensureUploaded
        // generates and uploads a new pair.
        preferences.edit()
                .remove(PREF_PRIVATE_KEY)
                .remove(PREF_PUBLIC_KEY)
                .remove(PREF_UPLOADED_PUBLIC_KEY)
                .apply();
    }

    /**
     * Checks for both keys being saved to preferences.
     */
    private boolean hasKeys() {
        return preferences.contains(PREF_PRIVATE_KEY) && preferences.contains(PREF_PUBLIC_KEY);
    }

    /**
     * Generates a key pair and saves the encoded keys to preferences.
     */
    private void generateAndStoreKeys() {
        KeyPair pair = keyPairGenerator.generateKeyPair();
        String privateKeyString = keyEncoder.encodePrivateKey(pair.getPrivate());
        String publicKeyString = keyEncoder.encodePublicKey(pair.getPublic());
        // Both keys and the reset flag go in one edit, so a stored pair and its upload state
        // change together.
        preferences.edit()
            .putString(PREF_PRIVATE_KEY, privateKeyString)
            .putString(PREF_PUBLIC_KEY, publicKeyString)
            .putBoolean(PREF_UPLOADED_PUBLIC_KEY, false)
            .apply();
    }

    /**
     * Checks if the saved preference has been flagged as uploaded.
     */
    private boolean isUploaded() {
        return preferences.getBoolean(PREF_UPLOADED_PUBLIC_KEY, false);
    }

    /**
     * Uploads the public key to the accounts server.
     *
     * Sets the preference 'uploaded' flag only when the server accepts the key; failures are
     * logged and the next ensureUploaded call tries again.
     */
    private void uploadPublicKey(String authHeader) {
        AccountsService accountsService = DI.get(AccountsServiceProvider.class).getService();
        // Reads the public key back from preferences, so the keys must already be stored.
        // ensureUploaded makes sure of that before calling here.
        PublicKeyRequest request = PublicKeyRequest.newInstance(keyEncoder.encodePublicKeyPem(getPublicKey()));
        try {
            if (accountsService.sendPublicKey(authHeader, request).execute().isSuccessful()) {
                markUploaded();
            }
        } catch (IOException e) {
            timber.log.Timber.v(e);
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
        }
    }

    /**
     * Updates Shared Preferences flag to indicate key has been uploaded.
     */
    private void markUploaded() {
        preferences.edit().putBoolean(PREF_UPLOADED_PUBLIC_KEY, true).apply();
    }

    /**
     * Returns the private key if found in shared preferences.
     */
    public PrivateKey getPrivateKey() {
        // Returns null only when nothing is stored. A stored but unparsable string makes
        // parsePrivateKey throw UnsupportedOperationException.
        PrivateKey key = null;
        String privateKeyString = preferences.getString(PREF_PRIVATE_KEY, null);
        if (privateKeyString != null) {
            key = keyParser.parsePrivateKey(privateKeyString);
        }
        return key;
    }

    /**
     * Retrieves a public key from shared preferences.
     */
    public PublicKey getPublicKey() {
        // Returns null only when nothing is stored. A stored but unparsable string makes
        // parsePublicKey throw IllegalArgumentException.
        PublicKey key = null;
        String publicKeyString = preferences.getString(PREF_PUBLIC_KEY, null);
        if (publicKeyString != null) {
            key = keyParser.parsePublicKey(publicKeyString);
        }
        return key;
    }
}
