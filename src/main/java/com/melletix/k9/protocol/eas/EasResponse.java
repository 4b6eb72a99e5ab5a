/*
 * Wraps a response body already read into memory, so it can be tested for emptiness and read as a
 * fresh stream each time.
 */
package com.melletix.k9.protocol.eas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Body of a successful EAS response.
 */
public class EasResponse {
    private final byte[] body;

    EasResponse(byte[] body) {
        this.body = body;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }

    public boolean isEmpty() {
        return body.length == 0;
    }
}
