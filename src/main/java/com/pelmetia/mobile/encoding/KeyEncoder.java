/*
 * Turns Java key objects into text: public keys become base64 of their X.509 encoding, optionally
 * wrapped in PEM markers, and private keys become base64 of their PKCS#8 encoding. Both paths
 * throw IllegalStateException when the key's format differs or its encoding is null.
 */
package com.pelmetia.mobile.encoding;

import java.security.PrivateKey;
import java.security.PublicKey;

import okio.ByteString;

/**
 * Used to encode a key in various formats.
 */
public class KeyEncoder {
    /**
     * Only one newline is added, after the start marker; the end marker is appended straight after
     * the wrapped body.
     */
    public String encodePublicKeyPem(PublicKey publicKey) {
        return KeyEncoder.PUBLIC_KEY_PEM_START + "\n" + Base64Encoder.encodeWrapped(publicKeyBytes(publicKey)) + KeyEncoder.PUBLIC_KEY_PEM_END;
    }

    private byte[] publicKeyBytes(PublicKey publicKey) {
        String format = publicKey.getFormat();
        if (!"X.509".equals(format)) {
            throw new IllegalStateException("Public key format != X.509: " + format);
        }
        byte[] encoded = publicKey.getEncoded();
        if (encoded == null) {
            throw new IllegalStateException("Public key can't be encoded");
        }
        return encoded;
    }

    public String encodePublicKey(PublicKey publicKey) {
        byte[] encoded = publicKeyBytes(publicKey);
        return ByteString.of(encoded).base64();
    }

    public String encodePrivateKey(PrivateKey privateKey) {
        String format = privateKey.getFormat();
        if (!"PKCS#8".equals(format)) {
            throw new IllegalStateException("Private key format != PKCS#8: " + format);
        }
        byte[] encoded = privateKey.getEncoded();
        if (encoded == null) {
            throw new IllegalStateException("Private key can't be encoded");
        }
        return ByteString.of(encoded).base64();
    }

    /**
     * Shared with KeyParser, which checks for and strips these markers when reading PEM text.
     */
    protected static final String PUBLIC_KEY_PEM_START = "-----BEGIN PUBLIC KEY-----";
    protected static final String PUBLIC_KEY_PEM_END = "-----END PUBLIC KEY-----";
}
