package com.pelmetia.mobile.encoding;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import okio.ByteString;

/**
 * Used to parse RSA keys from strings.
 */
public class KeyParser {

    /**
     * Takes a PEM-encoded public key string and extracts the key bytes.
     *
     * The bytes are then used to return a public key.
     */
    public PublicKey parsePublicKeyPem(String str) {
        // Expects the form produced by KeyEncoder.encodePublicKeyPem. Marker errors from
        // pemToBytes pass through as IllegalArgumentException.
        try {
            ByteString keyBytes = pemToBytes(str);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes.toByteArray());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalArgumentException("Not a valid public key", e);
        }
    }

    /**
     * Extracts the portion between the PEM markers and decodes it as a byte string.
     */
    private ByteString pemToBytes(String str) {
        // Trimming first lets surrounding whitespace or newlines pass the marker checks.
        str = str.trim();
        if (!str.startsWith(KeyEncoder.PUBLIC_KEY_PEM_START) || !str.endsWith(KeyEncoder.PUBLIC_KEY_PEM_END)) {
            throw new IllegalArgumentException("Not a PEM-encoded public key");
        }
        int i = KeyEncoder.PUBLIC_KEY_PEM_START.length();
        int j = str.length() - KeyEncoder.PUBLIC_KEY_PEM_END.length();
        // Rejects markers that overlap. For example, "-----BEGIN PUBLIC KEY-----END PUBLIC
        // KEY-----" is 45 chars long, so j = 21 and i = 26, and substring would throw.
        if (i > j) {
            throw new IllegalArgumentException("Not a PEM-encoded public key");
        }
        ByteString byteString = ByteString.decodeBase64(str.substring(i, j));
        // A null result here is reported as not PEM instead of being returned.
        if (byteString == null) {
            throw new IllegalArgumentException("Not a PEM-encoded public key");
        }
        return byteString;
    }

    /**
     * Builds a public key with the passed in string
     */
    public PublicKey parsePublicKey(String str) {
        // Takes the marker-free string stored by KeyEncoder.encodePublicKey, not the PEM form.
        try {
            ByteString keyBytes = ByteString.decodeBase64(str);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes.toByteArray());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalArgumentException("Not a valid public key", e);
        }
    }

    /**
     * Builds a private key with the passed in string encoded in PKCS8Encoding format.
     */
    public PrivateKey parsePrivateKey(String base64key) {
        // Expects the string from KeyEncoder.encodePrivateKey. Unlike the public-key parsers,
        // failures here surface as UnsupportedOperationException.
        try {
            ByteString keyBytes = ByteString.decodeBase64(base64key);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes.toByteArray());
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePrivate(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
