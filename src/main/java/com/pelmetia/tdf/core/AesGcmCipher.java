package com.pelmetia.tdf.core;

import com.pelmetia.bouncycastle.crypto.InvalidCipherTextException;
import com.pelmetia.tdf.core.exception.CryptoException;
import com.pelmetia.tdf.core.exception.IntegrityCompromisedException;

import java.io.IOException;

import okio.ByteString;

/**
 * Encrypts data with AES/GCM NoPadding
 * <p>
 * Uses BouncyCastle's GCM block cipher directly.
 */
class AesGcmCipher implements TdfCipher {
    /**
     * Encrypts data with AES/GCM/NoPadding using provided CipherParams
     *
     * The output is the concatenation of IV + ENC + TAG
     *
     * @param data the data to be encrypted
     * @return the ciphertext
     */
    @Override
    public ByteString encryptBytes(CipherParams params, ByteString data) throws CryptoException {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(data, "data == null");

        if (params.iv.length != 12) throw new IllegalArgumentException("IV length != 12");

        // The cipher expects a byte[] input and returns a byte[] output,
        // so the data is converted between ByteString and byte array.
        com.pelmetia.bouncycastle.crypto.b.b_2 cipher = null;
        try {
            com.pelmetia.bouncycastle.crypto.c.b_2 keyParam = new com.pelmetia.bouncycastle.crypto.c.b_2(params.key);
            com.pelmetia.bouncycastle.crypto.c.a_2 keyParamGcm = new com.pelmetia.bouncycastle.crypto.c.a_2(keyParam, 128, params.iv);

            cipher = new com.pelmetia.bouncycastle.crypto.b.b_2(new com.pelmetia.bouncycastle.crypto.a.a_2());

            cipher.a(true, keyParamGcm);

            // Calculate the size of the output and create our ciphertext buffer
            int payloadLength = data.h();
            byte[] ciphertext = new byte[payloadLength + 16];

            // Place the ENC in the ciphertext + tag buffer, keeping track of how much was encrypted
            int encryptBytesAmt = cipher.a(data.i(), 0, payloadLength, ciphertext, 0);

            // Place the tag at the end of our ciphertext + tag output buffer and recalculate how much data was encrypted
            encryptBytesAmt += cipher.a(ciphertext, encryptBytesAmt);
            if (encryptBytesAmt != ciphertext.length) {
                throw new CryptoException("Unexpected number of bytes written");
            }

            return concat(params.iv, ciphertext);
        } catch (InvalidCipherTextException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public okio.r encryptStream(CipherParams params, okio.e source)
            throws CryptoException
    {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(source, "source == null");

        if (params.iv.length != 12) {
            throw new IllegalArgumentException("IV length != 12");
        }

        com.pelmetia.bouncycastle.crypto.c.b_2 keyParam = new com.pelmetia.bouncycastle.crypto.c.b_2(params.key);
        com.pelmetia.bouncycastle.crypto.c.a_2 keyParamGcm = new com.pelmetia.bouncycastle.crypto.c.a_2(keyParam, 128, params.iv);

        com.pelmetia.bouncycastle.crypto.b.b_2 cipher = new com.pelmetia.bouncycastle.crypto.b.b_2(new com.pelmetia.bouncycastle.crypto.a.a_2());
        cipher.a(true, keyParamGcm);

        okio.r encryptedStream = new BlockCipherSource(source, cipher);

        okio.c_2 bufferWithIv = new okio.c_2();
        bufferWithIv.c(params.iv);

        return new ReadAheadSource(bufferWithIv, encryptedStream);
    }

    /**
     * Decrypts AES/GCM/NoPadding data using the given params
     *
     * @param encryptedData the encrypted data
     * @return the decrypted data
     */
    @Override
    public ByteString decryptBytes(CipherParams params, ByteString encryptedData) throws CryptoException {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(encryptedData, "data == null");
        if (encryptedData.h() < 12) {
            throw new IllegalArgumentException("data.size() < GCM_IV_LENGTH(12)");
        }

        try {
            // Split off the IV from the encrypted bytes
            byte[] iv = encryptedData.a(0, 12).i();
            byte[] encryptedDataBytes = encryptedData.a(12).i();

            com.pelmetia.bouncycastle.crypto.c.b_2 key = new com.pelmetia.bouncycastle.crypto.c.b_2(params.key);
            com.pelmetia.bouncycastle.crypto.c.a_2 keyParamGcm = new com.pelmetia.bouncycastle.crypto.c.a_2(key, 128, iv);

            com.pelmetia.bouncycastle.crypto.b.b_2 cipher = new com.pelmetia.bouncycastle.crypto.b.b_2(new com.pelmetia.bouncycastle.crypto.a.a_2());
            cipher.a(false, keyParamGcm);

            // GCM takes a bunch of encrypted bytes and an authentication tag. These two will be
            // referred to as payload and tag respectively. The actual binary input to GCM will be
            // the concatenation of the payload and the tag.

            // The plaintext is as long as the payload without the tag:
            int payloadLength = encryptedDataBytes.length - 16;
            byte[] plaintext = new byte[payloadLength];

            // Place the ENC in the plaintext buffer and keep track of how much was decrypted
            int decryptBytesAmt = cipher.a(encryptedDataBytes, 0, encryptedDataBytes.length, plaintext, 0);
            // Finish decryption, verify the tag and re-calculate how much data was decrypted
            decryptBytesAmt += cipher.a(plaintext, decryptBytesAmt);
            if (decryptBytesAmt != plaintext.length) {
                throw new IntegrityCompromisedException("Unexpected number of bytes written");
            }

            return ByteString.a(plaintext);

        } catch (InvalidCipherTextException ice) {
            throw new IntegrityCompromisedException(ice);
        }
    }

    @Override
    public okio.r decryptStream(CipherParams params, okio.e encryptedSource)
            throws CryptoException
    {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(encryptedSource, "encryptedSource == null");

        byte[] iv;

        try {
            iv = encryptedSource.h(12L);
        } catch (IOException e) {
            throw new CryptoException("Error reading IV", e);
        }

        com.pelmetia.bouncycastle.crypto.c.b_2 key = new com.pelmetia.bouncycastle.crypto.c.b_2(params.key);
        com.pelmetia.bouncycastle.crypto.c.a_2 keyParamGcm = new com.pelmetia.bouncycastle.crypto.c.a_2(key, 128, iv);

        com.pelmetia.bouncycastle.crypto.b.b_2 cipher = new com.pelmetia.bouncycastle.crypto.b.b_2(new com.pelmetia.bouncycastle.crypto.a.a_2());
        cipher.a(false, keyParamGcm);

        return new BlockCipherSource(encryptedSource, cipher);
    }

    /**
     * Concatenates two byte arrays.
     *
     * @param a byte array a
     * @param b byte array b
     * @return concatenation of a and b as a ByteString
     */
    private ByteString concat(byte[] a, byte[] b) {
        okio.c_2 concat = new okio.c_2();
        concat.c(a).c(b);
        return concat.p();
    }
}
