/*
 * Serves a fixed-length window of a ByteBuffer as an InputStream, starting at the buffer's
 * position at construction. Reads advance the buffer's own position, which the caller shares, and
 * progress is that position minus the start; once progress reaches the window length, reads return
 * -1.
 */
package com.video.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Objects;

public class ByteBufferInputStream extends InputStream {

    private ByteBuffer byteBuffer;
    private int initPos;
    private int limit;

    public ByteBufferInputStream(ByteBuffer byteBuffer) {
        this(byteBuffer, byteBuffer.limit() - byteBuffer.position());
    }

    public ByteBufferInputStream(ByteBuffer byteBuffer, int length) {
        this.byteBuffer = byteBuffer;
        this.limit = length;
        initPos = byteBuffer.position();
    }

    @Override
    public int read() throws IOException {
        if (byteBuffer.position() - initPos >= limit) {
            return -1;
        }
        // Masking maps the signed byte to 0..255 so a data byte never reads as the -1 end marker.
        return byteBuffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        return this.read(bytes, 0, bytes.length);
    }

    @Override
    public int read(byte[] bytes, int off, int len) throws IOException {
        Objects.requireNonNull(bytes);
        if (off < 0 || len < 0 || len > bytes.length - off) throw new IndexOutOfBoundsException();
        else if (len == 0) return 0;

        if (byteBuffer.position() - initPos >= limit) {
            return -1;
        }
        // No more than the stream has left, even when the buffer holds more.
        len = Math.min(len, limit - (byteBuffer.position() - initPos));

        boolean flowEx = false;
        try {
            // A failed bulk get transfers nothing and keeps the position, so the fallback below
            // copies from the same spot.
            byteBuffer.get(bytes, off, len);
        } catch (BufferUnderflowException ex) {
            flowEx = true;
        }

        if (!flowEx)
            return len;
        else {
            // Not enough bytes in the buffer for a bulk read: copy what is left one byte at a time,
            // and the stream ends there.
            int remain = byteBuffer.remaining();
            int i = 0;
            // Example: start 10, window 100, buffer limit 50, request 64: the bulk get underflows,
            // remain is 40, limit becomes 40 and 40 bytes are copied, so the next read sees 40
            // consumed and returns -1.
            limit = byteBuffer.position() + remain - initPos;
            for (; i < remain; i++) {
                bytes[i + off] = byteBuffer.get();
            }
            return remain;
        }
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public synchronized void reset() throws IOException {
        initPos = 0;
        byteBuffer.reset();
    }

    @Override
    public long skip(long l) throws IOException {
        return 0;
    }
}
