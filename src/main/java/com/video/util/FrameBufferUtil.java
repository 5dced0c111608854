package com.video.util;

import java.nio.ByteBuffer;

/**
 * Helpers for copying frame data (BMP-laid-out or raw) between
 * ByteBuffers through a per-thread scratch array.
 */
public final class FrameBufferUtil {
    /** Standard 54-byte BITMAPFILEHEADER + BITMAPINFOHEADER. */
    private static final int BMP_HEADER_SIZE = 54;

    /**
     * 256 KiB scratch per thread (lazy), used by the bulk get/put copy loop.
     */
    private static final ThreadLocal<byte[]> SCRATCH = ThreadLocal.withInitial(() -> new byte[256 * 1024]);

    private FrameBufferUtil() {
    }

    /**
     * Returns the BMP-file size implied by the header, or -1 if the buffer
     * doesn't look like a 32-bit BMP file we know how to parse.
     */
    public static int bmpFileSize(ByteBuffer source) {
        // Header fields are read with absolute gets, so source's position and limit don't matter.
        // Only capacity bounds the file.
        if (source == null || source.capacity() < BMP_HEADER_SIZE) {
            return -1;
        }
        if (source.get(0) != 'B' || source.get(1) != 'M') {
            return -1;
        }
        int fileSize = readLeInt(source, 2);
        // The stated size must fit within capacity so later copies from index 0 stay in bounds.
        if (fileSize < BMP_HEADER_SIZE || fileSize > source.capacity()) {
            return -1;
        }
        int width = readLeInt(source, 18);
        int height = readLeInt(source, 22);
        // A negative height marks a top-down bitmap; only its magnitude counts.
        if (height < 0) {
            height = -height;
        }
        if (width <= 0 || height <= 0) {
            return -1;
        }
        // Accepts only 4 bytes per pixel with no row padding or extra header. For example, width 2
        // and height 3 give 24 bytes, so fileSize must be 78. Long math keeps the product from
        // overflowing.
        long payload = (long) width * 4 * height;
        if (payload != fileSize - BMP_HEADER_SIZE) {
            return -1;
        }
        return fileSize;
    }

    /**
     * Copies a complete BMP byte sequence from {@code source} into {@code target}.
     * Returns false if the buffers are incompatible (bad header, target too
     * small, etc.).
     */
    public static boolean copyInto(ByteBuffer source, ByteBuffer target) {
        int fileSize = bmpFileSize(source);
        if (fileSize < 0) {
            return false;
        }
        if (target == null || target.capacity() < fileSize) {
            return false;
        }
        copyRange(source, target, fileSize);
        return true;
    }

    /**
     * Copies the full {@code source.limit()} bytes into {@code target}
     * without BMP parsing. Returns false if {@code target} is smaller than
     * {@code source.limit()}.
     */
    public static boolean copyRawInto(ByteBuffer source, ByteBuffer target) {
        if (source == null || target == null) return false;
        int size = source.limit();
        if (size <= 0 || target.capacity() < size) return false;
        copyRange(source, target, size);
        return true;
    }

    private static void copyRange(ByteBuffer source, ByteBuffer target, int length) {
        // Works on a duplicate so source's position and limit stay untouched. Copying always
        // starts at index 0.
        ByteBuffer src = source.duplicate();
        src.position(0);
        src.limit(length);
        // target is overwritten from index 0, and on return reads exactly length bytes from
        // position 0.
        target.clear();
        byte[] scratch = SCRATCH.get();
        while (src.hasRemaining()) {
            // Copies in chunks of up to the 256 KiB scratch size, so 1 MiB takes four passes.
            int chunk = Math.min(src.remaining(), scratch.length);
            src.get(scratch, 0, chunk);
            target.put(scratch, 0, chunk);
        }
        target.position(0);
        target.limit(length);
    }

    /**
     * Convenience: returns a fresh direct buffer filled with a copy of
     * {@code source}, or null on a malformed header.
     */
    public static ByteBuffer copyDirectBuffer(ByteBuffer source) {
        int fileSize = bmpFileSize(source);
        if (fileSize < 0) {
            return null;
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(fileSize);
        if (!copyInto(source, copy)) {
            return null;
        }
        return copy;
    }

    private static int readLeInt(ByteBuffer source, int offset) {
        // Little-endian: the byte at offset is least significant, so bytes 0x36 0 0 0 give 54.
        return (source.get(offset) & 0xFF)
                | ((source.get(offset + 1) & 0xFF) << 8)
                | ((source.get(offset + 2) & 0xFF) << 16)
                | ((source.get(offset + 3) & 0xFF) << 24);
    }

}
