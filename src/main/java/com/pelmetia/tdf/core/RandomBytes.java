/*
 * Fills new arrays with SecureRandom output from one generator shared by all callers.
 */
package com.pelmetia.tdf.core;

import java.security.SecureRandom;

final class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] randomBytes(int bytesNeeded) {
        byte[] bytes = new byte[bytesNeeded];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
