/*
 * Pairs each AES mode with its matching params and wraps them in the public Encrypter and
 * Decrypter types. Encrypters get a fresh random 256-bit key and IV from CipherParams. Decrypters
 * take key bytes from the caller, and for CBC also the 16-byte IV, because CBC output carries no
 * IV while GCM output starts with one.
 */
package com.pelmetia.tdf.core;

import okio.ByteString;

/**
 * Factory methods for {@link Encrypter}s and {@link Decrypter}s.
 */
public final class CipherFactory {
    /**
     * Generates and returns encryption cipher using AES/CBC/PKCS5Padding and randomly generated key and IV
     * @return the new Encrypter
     */
    public static Encrypter newCbcEncrypter() {
        AesCbcCipher aesCbcCipher = new AesCbcCipher();
        CipherParams cbcCipherParams = CipherParams.newCbcParams();
        return new CipherEncrypter(aesCbcCipher, cbcCipherParams);
    }

    /**
     * Generates and returns encryption cipher using AES/GCM/NoPadding and randomly generated key and IV
     * @return the new Encrypter
     */
    public static Encrypter newGcmEncrypter() {
        AesGcmCipher aesGcmCipher = new AesGcmCipher();
        CipherParams gcmCipherParams = CipherParams.newGcmParams();
        return new CipherEncrypter(aesGcmCipher, gcmCipherParams);
    }

    /**
     * Returns a decryption cipher using AES/CBC/PKCS5Padding and the given params
     *
     * @param key The key bytes
     * @param iv  The IV bytes
     * @return The new decryption cipher
     */
    public static Decrypter newCbcDecrypter(ByteString key, ByteString iv) {
        // Key and IV lengths are checked here, so a wrong size fails when the decrypter is built
        // rather than on first use.
        CipherParams cipherParams = CipherParams.fromKeyAndIv(key, iv);
        AesCbcCipher aesCbcCipher = new AesCbcCipher();
        return new CipherDecrypter(aesCbcCipher, cipherParams);
    }

    /**
     * Returns a decryption cipher using AES/GCM/NoPadding and the given params
     * <p>
     * The encrypted data is expected to carry the IV first and the authentication tag last.
     * @param key The key bytes
     * @return The new decryption cipher
     */
    public static Decrypter newGcmDecrypter(ByteString key) {
        // No IV is stored, because GCM decryption reads it from the first 12 bytes of each input.
        CipherParams cipherParams = CipherParams.fromKeyOnly(key);
        AesGcmCipher aesGcmCipher = new AesGcmCipher();
        return new CipherDecrypter(aesGcmCipher, cipherParams);
    }
}
