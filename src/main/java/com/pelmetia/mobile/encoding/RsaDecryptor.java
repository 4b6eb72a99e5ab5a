package com.pelmetia.mobile.encoding;

import android.annotation.SuppressLint;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okio.ByteString;

/**
 * Decrypts data with an RSA private key.
 */
public class RsaDecryptor {

    /**
     * Creates a new cipher and initializes it to DECRYPT_MODE with the provided private key. The cipher is then used
     * to decrypt the input and the decrypted result is returned.
     */
    @SuppressLint("GetInstance")
    public ByteString decrypt(PrivateKey privateKey, ByteString input) {
        try {
            // Must match the transformation in RsaEncryptor exactly, or doFinal fails with
            // BadPaddingException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] bytes = cipher.doFinal(input.toByteArray());
            return ByteString.of(bytes);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
