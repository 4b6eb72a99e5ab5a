/*
 * Serves a fixed prefix before the wrapped source. Reads drain a private copy of the given buffer
 * first, leaving the caller's buffer unchanged, and pass through only once the copy is empty, so
 * one read never mixes prefix and stream bytes.
 */
package com.pelmetia.tdf.core;

import java.io.IOException;

/**
 * Prepends the contents of the input buffer to the data read.
 */
class ReadAheadSource extends okio.ForwardingSource {
    private final okio.Buffer buffer;

    ReadAheadSource(okio.Buffer input, okio.Source source) {
        super(source);
        this.buffer = input.clone();
    }

    @Override
    public long read(okio.Buffer sink, long byteCount) throws IOException {
        long buffered = buffer.size();
        if (buffered == 0) {
            return super.read(sink, byteCount);
        }
        long consumed = Math.min(buffered, byteCount);
        sink.write(buffer, consumed);
        return consumed;
    }
}
