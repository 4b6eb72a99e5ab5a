/*
 * Wraps another sink and keeps a running total of the bytes written through it.
 */
package com.pelmetia.mobile.counter

import okio.Buffer
import okio.ForwardingSink
import okio.Sink

class ByteCountingSink(sink: Sink) : ForwardingSink(sink) {
    var byteCount = 0L
        private set

    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        // The total grows only after the delegate write returns, so a throwing write adds nothing.
        this.byteCount += byteCount
    }
}
