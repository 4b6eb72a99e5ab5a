/*
 * Implements TdfCipher with BouncyCastle's AES-GCM, a 128-bit tag and 12-byte IVs. It lays the
 * output out as IV, then encrypted bytes, then tag, so decryption needs only the key. encryptBytes
 * draws a fresh random IV per call, while encryptStream writes params.iv in front of the stream
 * that BlockCipherSource produces, joining the two with ReadAheadSource. decryptBytes and
 * decryptStream both take the first 12 bytes as the IV and hand the rest, tag included, to the
 * cipher, which checks the tag in doFinal. Tag failures become IntegrityCompromisedException in
 * the byte path and IOException from read in the stream path.
 */
package com.pelmetia.tdf.core;

import org.bouncycastle.crypto.InvalidCipherTextException;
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
     * Encrypts data with AES/GCM/NoPadding using the key of the provided CipherParams and a fresh
     * random IV for each call, so no two calls share a key and IV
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

        // Only params holding a 12-byte IV are accepted. Params from fromKeyOnly have a null iv,
        // so this line throws NullPointerException for them.
        if (params.iv.length != 12) throw new IllegalArgumentException("IV length != 12");

        // The cipher expects a byte[] input and returns a byte[] output,
        // so the data is converted between ByteString and byte array.
        org.bouncycastle.crypto.modes.GCMBlockCipher cipher = null;
        try {
            // The IV that ends up in the output is this random one, not the one in params. The
            // reader recovers it from the first 12 bytes of the result.
            byte[] iv = RandomBytes.randomBytes(12);
            org.bouncycastle.crypto.params.KeyParameter keyParam = new org.bouncycastle.crypto.params.KeyParameter(params.key);
            // 128 is the tag length in bits, which gives the 16-byte tag allowed for in the output
            // buffer.
            org.bouncycastle.crypto.params.AEADParameters keyParamGcm = new org.bouncycastle.crypto.params.AEADParameters(keyParam, 128, iv);

            cipher = new org.bouncycastle.crypto.modes.GCMBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());

            cipher.init(true, keyParamGcm);

            // Calculate the size of the output and create our ciphertext buffer
            int payloadLength = data.size();
            // GCM does not pad, so the encrypted part is exactly as long as the input and the tag
            // adds 16 bytes. A 100-byte input gives 116 bytes here and 128 once the IV is
            // prepended.
            byte[] ciphertext = new byte[payloadLength + 16];

            // Place the ENC in the ciphertext + tag buffer, keeping track of how much was encrypted
            int encryptBytesAmt = cipher.processBytes(data.toByteArray(), 0, payloadLength, ciphertext, 0);

            // Place the tag at the end of our ciphertext + tag output buffer and recalculate how much data was encrypted
            encryptBytesAmt += cipher.doFinal(ciphertext, encryptBytesAmt);
            // processBytes may hold back data that doFinal writes later, so only the sum of both
            // counts has to equal the buffer length.
            if (encryptBytesAmt != ciphertext.length) {
                throw new CryptoException("Unexpected number of bytes written");
            }

            return concat(iv, ciphertext);
        } catch (InvalidCipherTextException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public okio.Source encryptStream(CipherParams params, okio.BufferedSource source)
            throws CryptoException
    {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(source, "source == null");

        if (params.iv.length != 12) {
            throw new IllegalArgumentException("IV length != 12");
        }

        org.bouncycastle.crypto.params.KeyParameter keyParam = new org.bouncycastle.crypto.params.KeyParameter(params.key);
        org.bouncycastle.crypto.params.AEADParameters keyParamGcm = new org.bouncycastle.crypto.params.AEADParameters(keyParam, 128, params.iv);

        org.bouncycastle.crypto.modes.GCMBlockCipher cipher = new org.bouncycastle.crypto.modes.GCMBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());
        cipher.init(true, keyParamGcm);

        // BlockCipherSource encrypts as it is read and emits the tag once the plaintext source is
        // exhausted.
        okio.Source encryptedStream = new BlockCipherSource(source, cipher);

        okio.Buffer bufferWithIv = new okio.Buffer();
        bufferWithIv.write(params.iv);

        // The reader first receives the 12 IV bytes from this buffer and then the encrypted
        // stream, which matches the layout that decryptStream expects.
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
        if (encryptedData.size() < 12) {
            throw new IllegalArgumentException("data.size() < GCM_IV_LENGTH(12)");
        }

        try {
            // Split off the IV from the encrypted bytes
            byte[] iv = encryptedData.substring(0, 12).toByteArray();
            byte[] encryptedDataBytes = encryptedData.substring(12).toByteArray();

            org.bouncycastle.crypto.params.KeyParameter key = new org.bouncycastle.crypto.params.KeyParameter(params.key);
            org.bouncycastle.crypto.params.AEADParameters keyParamGcm = new org.bouncycastle.crypto.params.AEADParameters(key, 128, iv);

            org.bouncycastle.crypto.modes.GCMBlockCipher cipher = new org.bouncycastle.crypto.modes.GCMBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());
            cipher.init(false, keyParamGcm);

            // GCM takes a bunch of encrypted bytes and an authentication tag. These two will be
            // referred to as payload and tag respectively. The actual binary input to GCM will be
            // the concatenation of the payload and the tag.

            // The plaintext is as long as the payload without the tag:
            int payloadLength = encryptedDataBytes.length - 16;
            // For example, 128 input bytes leave 116 after the IV and a 100-byte plaintext once
            // the tag is excluded.
            byte[] plaintext = new byte[payloadLength];

            // Place the ENC in the plaintext buffer and keep track of how much was decrypted
            int decryptBytesAmt = cipher.processBytes(encryptedDataBytes, 0, encryptedDataBytes.length, plaintext, 0);
            // Finish decryption, verify the tag and re-calculate how much data was decrypted
            decryptBytesAmt += cipher.doFinal(plaintext, decryptBytesAmt);
            if (decryptBytesAmt != plaintext.length) {
                throw new IntegrityCompromisedException("Unexpected number of bytes written");
            }

            return ByteString.of(plaintext);

        } catch (InvalidCipherTextException ice) {
            // A tag mismatch is reported as IntegrityCompromisedException.
            throw new IntegrityCompromisedException(ice);
        }
    }

    @Override
    public okio.Source decryptStream(CipherParams params, okio.BufferedSource encryptedSource)
            throws CryptoException
    {
        Preconditions.checkNotNull(params, "params == null");
        Preconditions.checkNotNull(encryptedSource, "encryptedSource == null");

        byte[] iv;

        try {
            // readByteArray blocks until 12 bytes arrive and throws EOFException, wrapped here, if
            // the stream ends first. It leaves the stream positioned at the first encrypted byte.
            iv = encryptedSource.readByteArray(12L);
        } catch (IOException e) {
            throw new CryptoException("Error reading IV", e);
        }

        org.bouncycastle.crypto.params.KeyParameter key = new org.bouncycastle.crypto.params.KeyParameter(params.key);
        org.bouncycastle.crypto.params.AEADParameters keyParamGcm = new org.bouncycastle.crypto.params.AEADParameters(key, 128, iv);

        org.bouncycastle.crypto.modes.GCMBlockCipher cipher = new org.bouncycastle.crypto.modes.GCMBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());
        cipher.init(false, keyParamGcm);

        // Plaintext is released as blocks are decrypted, and the tag is checked only at the end of
        // the stream. A tag failure therefore appears as IOException from read after earlier bytes
        // have already been delivered.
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
        // readByteString drains the buffer into one ByteString of length a.length + b.length.
        okio.Buffer concat = new okio.Buffer();
        concat.write(a).write(b);
        return concat.readByteString();
    }
}
