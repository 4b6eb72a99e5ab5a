/*
 * Binds a TdfCipher to one CipherParams so callers can decrypt without handling keys. Both methods
 * forward directly and keep no state of their own, so an instance can be used any number of times.
 */
package com.pelmetia.tdf.core;

import com.pelmetia.tdf.core.exception.CryptoException;

import okio.ByteString;

/**
 * Decrypts with a {@link TdfCipher}
 */
class CipherDecrypter extends Decrypter {
    private final TdfCipher cipher;
    private final CipherParams params;

    CipherDecrypter(TdfCipher cipher, CipherParams params) {
        super();
        this.cipher = cipher;
        this.params = params;
    }

    @Override
    public ByteString decryptBytes(ByteString encryptedData) throws CryptoException {
        return cipher.decryptBytes(params, encryptedData);
    }

    @Override
    public okio.Source decryptStream(okio.BufferedSource encryptedStream)
            throws CryptoException
    {
        return cipher.decryptStream(params, encryptedStream);
    }
}
