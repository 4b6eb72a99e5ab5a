/*
 * Adapts a BouncyCastle AEAD cipher to Okio's pull model. Each read hands out bytes left in
 * outBuffer; when none remain, it refills outBuffer by reading up to 512 bytes from the wrapped
 * source and passing them through processBytes. When the wrapped source is exhausted, refill runs
 * doFinal once, which for GCM emits the tag on encryption or checks it on decryption, and every
 * later read returns -1. outPos and outLimit mark the unread part of outBuffer. close still
 * finishes the cipher when the stream was not read to the end.
 */
package com.pelmetia.tdf.core;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.OutputLengthException;

import java.io.IOException;

/**
 * Runs a BouncyCastle AEAD cipher over a source and returns the processed
 * bytes in a {@link okio.Source}.
 */
class BlockCipherSource implements okio.Source {
    private final okio.BufferedSource source;
    private final org.bouncycastle.crypto.modes.AEADBlockCipher cipher;

    private boolean closed = false;

    /**
     * Input chunk size. It also sets the output buffer size, which is taken from getOutputSize for
     * a full chunk.
     */
    private byte[] inBuffer = new byte[512];
    private boolean sourceDone = false;
    private byte[] outBuffer;
    private int outPos = 0;
    private int outLimit = 0;

    public BlockCipherSource(okio.Source source, org.bouncycastle.crypto.modes.AEADBlockCipher cipher) {
        this.source = okio.Okio.buffer(source);
        this.cipher = cipher;
    }

    @Override
    public long read(okio.Buffer sink, long byteCount) throws IOException {
        if (byteCount < 0) throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        if (closed) throw new IllegalStateException("closed");
        if (byteCount == 0) return 0;

        // processBytes can return 0 while the cipher holds bytes back, such as the last 16 bytes
        // it keeps as a possible tag during GCM decryption. refill is therefore repeated until it
        // produces output or reports the end.
        if (outPos >= outLimit) {
            int result;
            do {
                result = refill();
            } while (result == 0);

            if (result == -1) {
                return -1;
            }
        }

        int toRead = outLimit - outPos;
        // byteCount is a long, so toRead is capped at it before the cast to keep the int in range.
        // For example, 496 ready bytes and a byteCount of 100 return 100 and leave 396 for the
        // next read.
        if ((long) toRead > byteCount) toRead = (int) byteCount;
        sink.write(outBuffer, outPos, toRead);

        this.outPos += toRead;

        return toRead;
    }

    @Override
    public okio.Timeout timeout() {
        return source.timeout();
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        // The wrapped source is closed before the cipher is finished, so it is released even if
        // doFinal throws.
        source.close();
        if (!sourceDone) {
            try {
                cipher.doFinal(new byte[] {}, 0);
            } catch (InvalidCipherTextException e) {
                throw new IOException(e);
            } catch (OutputLengthException e) {
                throw new IOException(e);
            }
        }
        outPos = outLimit = 0;
    }

    /**
     * Takes some bytes from {@code source} and runs them through the cipher.
     * Returns the number of bytes placed in the output buffer, or -1 once the
     * source is exhausted.
     */
    private int refill() throws IOException {
        if (sourceDone) {
            return -1;
        }

        outPos = outLimit = 0;

        // The size counts bytes the cipher already holds plus a full chunk. The buffer only grows
        // and is reused across refills.
        int outputSize = cipher.getOutputSize(inBuffer.length);
        if (outBuffer == null || outputSize > outBuffer.length) {
            outBuffer = new byte[outputSize];
        }

        int bytesRead = source.read(inBuffer);
        if (bytesRead == -1) {
            sourceDone = true;
            try {
                // sourceDone is set before doFinal, so later reads return -1 even if finishing the
                // cipher throws.
                outLimit = cipher.doFinal(outBuffer, 0);
            } catch (InvalidCipherTextException e) {
                outBuffer = null;
                throw new IOException(e);
            } catch (OutputLengthException e) {
                // Should never happen
                outBuffer = null;
                throw new AssertionError(e);
            }
            return outLimit;
        }

        try {
            outLimit = cipher.processBytes(inBuffer, 0, bytesRead, outBuffer, 0);
        } catch (IllegalStateException e) {
            outBuffer = null;
            throw e;
        } catch (DataLengthException e) {
            // Should never happen
            outBuffer = null;
            throw new AssertionError(e);
        }

        return outLimit;
    }
}
