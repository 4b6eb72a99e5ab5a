package com.pelmetia.tdf.core;

import java.util.UUID;

/**
 * Generate a random UUID.
 */
class UuidGenerator {
    /**
     * Generate a string representation of a random UUID.
     */
    static String randomUuid() {
        // Each writer gets its own identifier, and WrappedTdfReader rejects documents without one.
        return UUID.randomUUID().toString();
    }
}
