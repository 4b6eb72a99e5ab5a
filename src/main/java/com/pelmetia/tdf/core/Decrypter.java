/*
 * Public entry point for decryption. Its package-private constructor limits subclasses to this
 * package, where CipherFactory builds CipherDecrypter instances. decryptBytes works on a whole
 * message in memory, while decryptStream returns a source that decrypts as it is read.
 */
package com.pelmetia.tdf.core;

import com.pelmetia.tdf.core.exception.CryptoException;

import okio.ByteString;

/**
 * Decrypts TDF data.
 * <p>
 * For GCM the IV is expected to be prepended.
 * <p>
 * Instances may be re-used.
 *
 * @see CipherFactory#newCbcDecrypter
 */
public abstract class Decrypter {
    Decrypter() {
    }

    /**
     * Decrypts data.
     *
     * @param encryptedData the data to decrypt
     * @return the decrypted bytes
     * @throws CryptoException if there was a problem decrypting the data
     */
    public abstract ByteString decryptBytes(ByteString encryptedData)
            throws CryptoException;

    /**
     * Returns a source of decrypted data that may be read.
     *
     * @param encryptedStream the encrypted stream
     * @throws CryptoException if there is a problem with the initial IV or key
     */
    public abstract okio.Source decryptStream(okio.BufferedSource encryptedStream)
            throws CryptoException;
}
