/*
 * Binds a TdfCipher to one CipherParams and allows a single encryption, by bytes or by stream,
 * until reset is called. The used flag is shared by both methods, so calling either one blocks the
 * other.
 */
package com.pelmetia.tdf.core;

import com.pelmetia.tdf.core.exception.CryptoException;

import okio.ByteString;

/**
 * Encrypts with a {@link TdfCipher}.
 */
class CipherEncrypter extends Encrypter {
    private final TdfCipher cipher;
    private final CipherParams params;
    private boolean used;

    CipherEncrypter(TdfCipher cipher, CipherParams params) {
        used = false;
        this.cipher = cipher;
        this.params = params;
    }

    @Override
    public ByteString encryptBytes(ByteString data) throws CryptoException {
        // The flag is set before the cipher runs, so a call that throws still counts as the one
        // use.
        if (used) {
            throw new IllegalStateException("encrypt() can only be used once");
        }
        used = true;
        return cipher.encryptBytes(params, data);
    }

    @Override
    public okio.Source encryptStream(okio.BufferedSource source)
            throws CryptoException
    {
        if (used) {
            throw new IllegalStateException("encrypt() can only be used once");
        }
        used = true;
        return cipher.encryptStream(params, source);
    }

    @Override
    public CipherParams getParams() {
        return params;
    }

    @Override
    public void reset() {
        used = false;
    }
}
