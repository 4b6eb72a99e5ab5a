package com.pelmetia.mobile.encoding;

import android.annotation.SuppressLint;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import okio.ByteString;

/**
 *  Encrypts data with an RSA public key.
 */
public class RsaEncryptor {

    /**
     * Creates a new cipher and initializes it to ENCRYPT_MODE with the passed in public key. The cipher is then used
     * to encrypt the input and the encrypted result is returned.
     */
    @SuppressLint("GetInstance")
    public ByteString encrypt(PublicKey publicKey, ByteString plainText) {
        try {
            // Must match RsaDecryptor. With OAEP and SHA-1, input may be at most the key length
            // minus 42 bytes. For 2048 bits that is 256 - 42 = 214 bytes. Longer input raises
            // IllegalBlockSizeException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] bytes = cipher.doFinal(plainText.toByteArray());
            return ByteString.of(bytes);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
            throw new UnsupportedOperationException(e);
        }
    }
}
