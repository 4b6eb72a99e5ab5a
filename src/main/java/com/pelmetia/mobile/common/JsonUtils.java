/*
 * Wraps one JsonMapper, created when the class loads and shared by every caller, and passes
 * fromJson calls to it unchanged. No instance can be made.
 */
package com.pelmetia.mobile.common;

import java.io.IOException;

/**
 * Static access to the app's {@link JsonMapper} for callers that have no mapper of their own.
 */
public final class JsonUtils {
    private static final JsonMapper MAPPER = new JsonMapper();

    private JsonUtils() {
    }

    /**
     * Parse errors are thrown to the caller, as {@link JsonMapper#fromJson} does.
     */
    public static <T> T fromJson(String json, Class<T> clazz) throws IOException {
        return MAPPER.fromJson(json, clazz);
    }
}
