/*
 * Maps each supported AES mode to the algorithm identifier string stored with encrypted data.
 * fromAlgorithm matches identifiers with exact, case-sensitive equals and returns AES_CBC for any
 * unknown value, including null.
 */
package com.pelmetia.tdf.core;

/**
 * The encryption mode being used
 */
enum EncryptionMode {
    AES_CBC("http://www.w3.org/2001/04/xmlenc#aes256-cbc"),
    AES_GCM("http://www.w3.org/2009/xmlenc11#aes256-gcm");

    private String algorithm;

    EncryptionMode(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Returns the algorithm
     * @return the algorithm URI
     */
    public String getAlgorithm() {
        return algorithm;
    }

    public static EncryptionMode fromAlgorithm(String algorithm) {
        for (EncryptionMode mode : EncryptionMode.values() ) {
            if ( mode.getAlgorithm().equals( algorithm ) ) {
                return mode;
            }
        }

        // Fall back to the default if unfound.
        return EncryptionMode.AES_CBC;
    }
}
