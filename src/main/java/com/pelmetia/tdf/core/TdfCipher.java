package com.pelmetia.tdf.core;

import com.pelmetia.tdf.core.exception.CryptoException;

import okio.ByteString;

/**
 * Encrypts and decrypts into TDF format.
 * <p>
 * TdfCipher instances may be re-used.
 */
interface TdfCipher {
    /**
     * Encrypts data.
     *
     * @param params the params
     * @param data the data
     * @return the encrypted bytes
     * @throws CryptoException if there was an encryption exception
     */
    ByteString encryptBytes(CipherParams params, ByteString data) throws CryptoException;

    /**
     * Returns a source of encrypted data.
     * @param params the params
     * @param source the unencrypted stream
     * @throws CryptoException if there is a problem with the provided params
     */
    okio.Source encryptStream(CipherParams params, okio.BufferedSource source)
            throws CryptoException;

    /**
     * Decrypts data.
     *
     * @param params the params
     * @param encryptedData the encrypted bytes
     * @return the decrypted bytes
     * @throws CryptoException if there was an encryption exception
     */
    ByteString decryptBytes(CipherParams params, ByteString encryptedData) throws CryptoException;

    /**
     * Returns a source of decrypted data that may be read.
     * @param params the params
     * @param encryptedSource the encrypted stream
     * @throws CryptoException if there is a problem with the provided params
     */
    okio.Source decryptStream(CipherParams params, okio.BufferedSource encryptedSource)
            throws CryptoException;
}
