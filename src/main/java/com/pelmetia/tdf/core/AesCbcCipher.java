/*
 * Implements TdfCipher with the JDK's AES in CBC mode with PKCS#5 padding, using the key and the
 * 16-byte IV carried in CipherParams exactly as given. Each of the four methods checks its
 * arguments and builds a fresh Cipher from that key and IV. It then either runs the Cipher over
 * the whole input in one doFinal call or hands it to JceCipherSource, which feeds the stream
 * through it as the caller reads. Nothing is stored between calls, so one instance can serve any
 * number of params. The output holds ciphertext only, so the IV must travel separately, which is
 * why decryption takes it through CipherParams.
 */
package com.pelmetia.tdf.core;

import com.pelmetia.tdf.core.exception.CryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

/**
 * Encrypts with JCE AES/CBC/PKCS5Padding and uses the input IV as provided.
 */
class AesCbcCipher implements TdfCipher {
    /**
     * Encrypts data with AES/CBC/PKCS5Padding using provided CipherParams
     *
     * @param data the data to be encrypted
     * @return the ciphertext
     */
    @Override
    public ByteString encryptBytes(CipherParams params, ByteString data)
            throws CryptoException
    {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(data, "data == null");

        // CBC needs an IV exactly one AES block (16 bytes) long. Rejecting other lengths here
        // gives an IllegalArgumentException rather than a wrapped failure from init.
        if (params.iv.length != 16) throw new IllegalArgumentException("IV length != 16");

        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(params.key, "AES");
            IvParameterSpec iv = new IvParameterSpec(params.iv);

            // A Cipher carries per-operation state, so a new one per call keeps calls independent
            // of each other.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            // PKCS#5 padding always adds 1 to 16 bytes, so the ciphertext is the input length
            // rounded up past the next multiple of 16. For example, 20 bytes become 32 and 32
            // bytes become 48.
            return ByteString.of(cipher.doFinal(data.toByteArray()));
        } catch (GeneralSecurityException gse) {
            // Bad key lengths, missing algorithms and parameter errors all surface as the
            // library's CryptoException.
            throw new CryptoException(gse);
        }
    }

    @Override
    public okio.Source encryptStream(CipherParams params, okio.BufferedSource source)
            throws CryptoException
    {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(source, "source == null");

        if (params.iv.length != 16) {
            throw new IllegalArgumentException("IV length != 16");
        }

        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(params.key, "AES");
            IvParameterSpec iv = new IvParameterSpec(params.iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            // Nothing is read yet. The returned source pulls from the input and calls update, then
            // doFinal, as it is read, so padding is added only after the input is exhausted.
            return new JceCipherSource(source, cipher);
        } catch (GeneralSecurityException gse) {
            throw new CryptoException(gse);
        }
    }

    /**
     * Decrypts AES/CBC/PKCS5Padding data using the given params
     *
     * @param encryptedData the encrypted data
     * @return the decrypted data
     */
    @Override
    public ByteString decryptBytes(CipherParams params, ByteString encryptedData)
            throws CryptoException
    {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(encryptedData, "encryptedData == null");
        if (params.iv.length != 16) throw new IllegalArgumentException("IV length != 16");

        // Get key and IV
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(params.key, "AES");
            IvParameterSpec iv = new IvParameterSpec(params.iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);

            // doFinal strips and checks the padding. A wrong key or damaged data usually fails
            // here with BadPaddingException, which becomes a CryptoException.
            return ByteString.of(cipher.doFinal(encryptedData.toByteArray()));
        } catch (GeneralSecurityException gse) {
            throw new CryptoException(gse);
        }
    }

    @Override
    public okio.Source decryptStream(CipherParams params, okio.BufferedSource encryptedSource)
            throws CryptoException
    {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(encryptedSource, "encryptedSource == null");
        if (params.iv.length != 16) {
            throw new IllegalArgumentException("IV length != 16");
        }

        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(params.key, "AES");
            IvParameterSpec iv = new IvParameterSpec(params.iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);

            // Padding is checked only when the stream reaches its end, so a caller may already
            // have read decrypted bytes before an error is raised as IOException.
            return new JceCipherSource(encryptedSource, cipher);
        } catch (GeneralSecurityException gse) {
            throw new CryptoException(gse);
        }
    }
}
