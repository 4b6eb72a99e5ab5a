package com.pelmetia.mobile.encoding;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

/**
 * Generates the client's RSA key pair: 2048 bits, public key encoded as X.509 and private key as
 * PKCS#8, the formats KeyEncoder writes and KeyParser reads back.
 */
public class KeyPairGenerator {
    private static final String ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;

    public KeyPair generateKeyPair() {
        try {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(KEY_SIZE);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides RSA.
            throw new UnsupportedOperationException(e);
        }
    }
}
