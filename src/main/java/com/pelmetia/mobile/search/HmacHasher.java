package com.pelmetia.mobile.search;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

/**
 * HmacHasher computes an HMAC-SHA256 digest of each input string and passes it to a DigestSink.
 *
 */
class HmacHasher {


    /**
     * One Mac serves every call, and Mac is not thread-safe, so hashAll must not run concurrently.
     */
    private final Mac mac;
    private final DigestSink sink;


    public static HmacHasher create(byte[] key, DigestSink sink) {
        Mac mac = createMac(key);
        return new HmacHasher(mac, sink);
    }

    private static Mac createMac(byte[] key)
    {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // A null key makes SecretKeySpec throw IllegalArgumentException, which is not wrapped
            // here.
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac;
        }
        catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Checked JCA errors become unchecked, so create declares no exceptions.
            throw new RuntimeException("Error while creating Mac instance for HmacSHA256", e);
        }
    }

    private HmacHasher(Mac mac, DigestSink sink) {
        this.mac = mac;
        this.sink = sink;
    }

    public void hashAll(Set<String> values) {

        // For each string...
        for (String value : values) {

            // Compute the hmac digest
            byte[] digest = hash(value);

            // Accept the digest result
            sink.accept(digest);
        }
    }

    private byte[] hash(String value) {
        // Convert the string to bytes
        byte[] bytes = ByteString.encodeUtf8(value).toByteArray();

        // Return the HMAC-SHA-256 result
        return mac.doFinal(bytes);
    }

    /**
     * DigestSink is a trivial "consumer" interface that accepts as input the raw digest bytes.
     */
    interface DigestSink {
        void accept(byte[] digest);
    }

}
