package com.video.util;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Small free-list of reusable direct {@link ByteBuffer}s for frame data.
 *
 * <p>Two access patterns:
 * <ul>
 *   <li>{@link #copyRawFrom} — copies {@code source.limit()} bytes verbatim
 *       into a fresh-or-recycled buffer.</li>
 *   <li>{@link #copyFrom} — copies a buffer laid out as a BMP file into a
 *       fresh-or-recycled buffer of matching size.</li>
 * </ul>
 *
 * <p>Callers should {@link #release} the buffer when done with it so it can
 * be reused.
 *
 * <p>Thread-safe — access to the cache is synchronized.
 */
public final class DirectFrameBufferPool {
    private static final int DEFAULT_MAX_CACHED = 3;

    private final ArrayDeque<ByteBuffer> cache = new ArrayDeque<>();
    private final int maxCached;

    public DirectFrameBufferPool(int maxCached) {
        // At least one buffer is always cached, so 0 or a negative value acts as 1.
        this.maxCached = Math.max(1, maxCached);
    }

    public DirectFrameBufferPool() {
        this(DEFAULT_MAX_CACHED);
    }

    /**
     * Takes the first cached buffer that is large enough, so capacity may exceed size. Returns
     * null for size <= 0.
     */
    public ByteBuffer acquire(int size) {
        if (size <= 0) return null;
        synchronized (cache) {
            Iterator<ByteBuffer> it = cache.iterator();
            while (it.hasNext()) {
                ByteBuffer candidate = it.next();
                if (candidate.capacity() >= size) {
                    it.remove();
                    return candidate;
                }
            }
        }
        // On a cache miss, a new buffer of exactly size bytes is allocated.
        return ByteBuffer.allocateDirect(size);
    }

    public void release(ByteBuffer buffer) {
        if (buffer == null) return;
        // clear() resets position and limit but not contents, so bytes past what the next user
        // writes are stale.
        buffer.clear();
        synchronized (cache) {
            if (cache.size() < maxCached) {
                cache.addLast(buffer);
            }
            // otherwise drop on the floor — GC will reclaim the direct buffer
        }
    }

    /**
     * Returns a fresh-or-recycled buffer with bytes copied from {@code source}
     * (a ByteBuffer with BMP layout). Caller owns the returned buffer and
     * should release() it when done. Returns null on a malformed header.
     */
    public ByteBuffer copyFrom(ByteBuffer source) {
        int fileSize = FrameBufferUtil.bmpFileSize(source);
        if (fileSize < 0) return null;
        ByteBuffer target = acquire(fileSize);
        if (target == null || target.capacity() < fileSize) {
            if (target != null) release(target);
            target = ByteBuffer.allocateDirect(fileSize);
        }
        if (!FrameBufferUtil.copyInto(source, target)) {
            // A failed copy sends the buffer back to the pool instead of returning it.
            release(target);
            return null;
        }
        return target;
    }

    /**
     * Like copyFrom but without BMP parsing — just copies
     * {@code source.limit()} bytes verbatim.
     */
    public ByteBuffer copyRawFrom(ByteBuffer source) {
        if (source == null || source.limit() <= 0) return null;
        ByteBuffer target = acquire(source.limit());
        // On success target's position is 0 and its limit is the copied length, even when its
        // capacity is larger.
        if (!FrameBufferUtil.copyRawInto(source, target)) {
            release(target);
            return null;
        }
        return target;
    }

    /**
     * Drops cached buffers only. Buffers already handed out can still be released back later.
     */
    public void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
