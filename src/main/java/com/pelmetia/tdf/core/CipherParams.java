/*
 * Holds the raw key and IV bytes that AesCbcCipher and AesGcmCipher read directly through
 * package-private fields. The factory methods fix the sizes: always a 32-byte key, a 16-byte IV
 * for CBC, and for GCM a 12-byte IV when encrypting or none when decrypting. ivAbsent marks GCM
 * params, whose IV getIvByteString does not hand out.
 */
package com.pelmetia.tdf.core;

import java.util.Arrays;

import okio.ByteString;

/**
 * The key and iv information as well as type of encryption
 */
public final class CipherParams {
    static final ByteString ZERO_KEY =
            ByteString.decodeHex("00000000000000000000000000000000");

    final byte[] key;
    final byte[] iv;
    /**
     * True for both GCM factories, including newGcmParams, which still holds a generated IV.
     */
    private final boolean ivAbsent;

    /**
     * ByteString views built on the first request and then reused.
     */
    private ByteString keyByteString;
    private ByteString ivByteString;

    CipherParams(byte[] key, byte[] iv, boolean ivAbsent) {
        this.key = key;
        this.iv = iv;
        this.ivAbsent = ivAbsent;
    }

    /**
     * The params for a GCM encryption (includes generated key and iv).
     */
    public static CipherParams newGcmParams() {
        byte[] key = KeyUtil.generateKeyBytes();
        byte[] iv = RandomBytes.randomBytes(12);
        // Passing true hides this IV from getIvByteString, even though encryptStream writes it at
        // the front of its output.
        return new CipherParams(key, iv, true);
    }

    /**
     * The params for a CBC encryption (includes generated key and iv)
     */
    public static CipherParams newCbcParams() {
        byte[] key = KeyUtil.generateKeyBytes();
        byte[] iv = RandomBytes.randomBytes(16);
        return new CipherParams(key, iv, false);
    }

    /**
     * The params for CBC encryption given a key and an IV for decryption
     *
     * @param key The key
     * @param iv The IV
     * @return the created CipherParams object
     */
    static CipherParams fromKeyAndIv(ByteString key, ByteString iv) {
        Preconditions.checkNotNull(iv, "iv == null");
        if (iv.size() != 16) {
            throw new IllegalArgumentException("IV length != 16");
        }
        return new CipherParams(KeyUtil.keyBytesOf(key), iv.toByteArray(), false);
    }

    /**
     * The params for GCM decryption given a key
     *
     * @param key The key
     * @return the created CipherParams object
     */
    static CipherParams fromKeyOnly(ByteString key) {
        return new CipherParams(KeyUtil.keyBytesOf(key), null, true);
    }

    public ByteString getKeyByteString() {
        if (keyByteString == null) {
            keyByteString = ByteString.of(key);
        }
        return keyByteString;
    }

    public ByteString getIvByteString() {
        if (ivAbsent) {
            // GCM params always return null here, whether or not an IV is held.
            return null;
        } else {
            if (ivByteString == null) {
                ivByteString = ByteString.of(iv);
            }
            return ivByteString;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final CipherParams that = (CipherParams) obj;
        // Compares the contents of key and IV, not array identity. hashCode hashes the same two
        // arrays, so equal params hash alike.
        return Arrays.equals(this.key, that.key) &&
                Arrays.equals(this.iv, that.iv);
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(key);
        result = 31 * result + Arrays.hashCode(iv);
        return result;
    }
}
