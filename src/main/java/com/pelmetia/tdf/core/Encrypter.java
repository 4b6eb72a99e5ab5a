/*
 * Public entry point for encryption. The package-private constructor keeps implementations inside
 * this package, and CipherFactory returns CipherEncrypter instances. getParams exposes the key,
 * and for CBC the IV, that a caller must keep in order to decrypt later. After one encryptBytes or
 * encryptStream call, reset must be called before the instance will encrypt again with the same
 * params.
 */
package com.pelmetia.tdf.core;

import com.pelmetia.tdf.core.exception.CryptoException;

import okio.ByteString;

/**
 * Encrypts into TDF format.
 * <p>
 * For GCM the IV is prepended to the output.
 * <p>
 * An instance encrypts only once until it is reset.
 *
 * @see CipherFactory#newCbcEncrypter()
 * @see CipherFactory#newGcmEncrypter()
 */
public abstract class Encrypter {
    Encrypter() {
    }

    /**
     * Returns the params used by this Encrypter to encrypt.
     *
     * @return The encryption parameters with key and IV.
     */
    public abstract CipherParams getParams();

    /**
     * Encrypts data.
     *
     * @param data the data
     * @return the encrypted bytes
     * @throws CryptoException if there was a problem encrypting the data
     */
    public abstract ByteString encryptBytes(ByteString data)
            throws CryptoException;

    /**
     * Returns a source of encrypted data that may be read.
     *
     * @param source the unencrypted stream
     * @throws CryptoException if there is a problem with the generated
     *     IV
     */
    public abstract okio.Source encryptStream(okio.BufferedSource source)
            throws CryptoException;

    /**
     * Allows the Encrypter to be used again with the same params.
     */
    public abstract void reset();
}
