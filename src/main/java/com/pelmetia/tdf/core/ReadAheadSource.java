package com.pelmetia.tdf.core;

import java.io.IOException;

/**
 * Prepends the contents of the input buffer to the data read.
 */
class ReadAheadSource extends okio.g {
    private final okio.c_2 buffer;

    ReadAheadSource(okio.c_2 input, okio.r source) {
        super(source);
        this.buffer = input.u();
    }

    @Override
    public long a(okio.c_2 sink, long byteCount) throws IOException {
        long buffered = buffer.b();
        if (buffered == 0) {
            return super.a(sink, byteCount);
        }
        long consumed = Math.min(buffered, byteCount);
        sink.a_(buffer, consumed);
        return consumed;
    }
}
