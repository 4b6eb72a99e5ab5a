/*
 * Creates and validates AES-256 key material for CipherParams. generateKeyBytes asks the JDK
 * KeyGenerator for a 256-bit key and returns its 32 encoded bytes. keyBytesOf accepts only a
 * 32-byte ByteString and returns a copy of its bytes.
 */
package com.pelmetia.tdf.core;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

import okio.ByteString;

final class KeyUtil {
    /**
     * Generates 256-bit key bytes
     *
     * @return 256-bit key bytes
     */
    static byte[] generateKeyBytes() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // 256 bits gives the 32-byte length that keyBytesOf enforces on keys supplied for
            // decryption.
            keyGenerator.init(256);
            Key key = keyGenerator.generateKey();
            return key.getEncoded();
        } catch (NoSuchAlgorithmException nsae) {
            // Should never happen
            throw new UnsupportedOperationException(nsae);
        }
    }

    /**
     * Checks 256-bit key bytes
     *
     * @param keyByteString the key
     * @return the bytes of this key
     */
    static byte[] keyBytesOf(ByteString keyByteString) {
        Preconditions.checkNotNull(keyByteString, "keyByteString == null");
        if (keyByteString.size() != 32) {
            throw new IllegalArgumentException("keyByteString.size() != 32");
        }
        return keyByteString.toByteArray();
    }
}
