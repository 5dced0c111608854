/*
 * Checks the frame helpers under Robolectric: FrameBufferUtil recognising a BMP by its header and
 * copying whole files, DirectFrameBufferPool reusing released buffers, CutUtil giving cell
 * rectangles and GL texture corners, YuvUtil reordering chroma planes, and ByteBufferInputStream
 * stopping at its length. Every BMP input comes from the bmp helper, so the size checks rely on
 * the header it writes.
 */
package com.video.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;

import com.video.modle.CutParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    /** A 32-bit BMP of width x height, top row first, capacity extra bytes larger than the file. */
    private static ByteBuffer bmp(int width, int height, int extra) {
        // 54 is the 14-byte file header plus the 40-byte info header, so a 4x3 image at 4 bytes a
        // pixel gives 54 + 48 = 102.
        int size = 54 + width * height * 4;
        ByteBuffer b = ByteBuffer.allocateDirect(size + extra).order(ByteOrder.LITTLE_ENDIAN);
        // Writes bytes 0 to 25: the magic, the file size at offset 2, the reserved word, the pixel
        // offset 54, the info header size 40, the width and a negative height, which in BMP means
        // top row first. The rest of the 54-byte header stays zero.
        b.put((byte) 'B').put((byte) 'M').putInt(size).putInt(0).putInt(54).putInt(40).putInt(width).putInt(-height);
        // These absolute puts fill each pixel byte with its own index cut to a byte, so a copied
        // byte can be checked by its position; the relative position stays at 26.
        for (int i = 54; i < size; i++) {
            b.put(i, (byte) i);
        }
        // Rewinds so readers start at the first byte. The limit is the capacity, which can exceed
        // the file by extra.
        return b.position(0);
    }

    @Test
    public void bmpFramesAreRecognisedByTheirHeaderAndCopiedWhole() {
        assertEquals(54 + 4 * 3 * 4, FrameBufferUtil.bmpFileSize(bmp(4, 3, 0)));
        // Overwrites the size field at offset 2 so it no longer matches the 102 bytes the header
        // implies, and that mismatch gives -1.
        ByteBuffer wrongSize = bmp(4, 3, 0).order(ByteOrder.LITTLE_ENDIAN).putInt(2, 100);
        assertEquals(-1, FrameBufferUtil.bmpFileSize(wrongSize));
        ByteBuffer notBmp = bmp(4, 3, 0);
        notBmp.put(0, (byte) 'X');
        assertEquals(-1, FrameBufferUtil.bmpFileSize(notBmp));
        ByteBuffer target = ByteBuffer.allocateDirect(200);
        // The source holds 112 bytes, 10 past the file. The target's limit ends at 102, so only
        // the file length given by the header is copied.
        assertTrue(FrameBufferUtil.copyInto(bmp(4, 3, 10), target));
        assertEquals(102, target.limit());
        // Byte 101 is the last pixel byte, and its fill value is 101.
        assertEquals((byte) 101, target.get(101));
        // An 8x8 BMP needs 54 + 256 = 310 bytes, more than the 200-byte target, so the copy
        // reports false.
        assertFalse(FrameBufferUtil.copyInto(bmp(8, 8, 0), target));
    }

    @Test
    public void thePoolReusesReleasedBuffersAndKeepsOnlyItsLimit() {
        DirectFrameBufferPool pool = new DirectFrameBufferPool(1);
        ByteBuffer first = pool.copyFrom(bmp(4, 3, 0));
        assertEquals(102, first.limit());
        pool.release(first);
        ByteBuffer second = pool.copyRawFrom(ByteBuffer.wrap(new byte[50]));
        // The released 102-byte direct buffer is handed out again for a 50-byte raw copy, and its
        // limit becomes the copied length.
        assertSame(first, second);
        assertEquals(50, second.limit());
        // A 10-byte heap buffer without a BMP header gives null from copyFrom, and a request for
        // zero bytes also gives null.
        assertNull(pool.copyFrom(ByteBuffer.allocate(10)));
        assertNull(pool.acquire(0));
    }

    @Test
    public void cellsOfTheCutAndTheirShownPartGiveTheDrawnRectangle() {
        CutParam grid = new CutParam(400, 300, 2, 2, 0);
        // Cell 3 of a 2x2 grid over 400x300 starts at (200,150) and ends at 398 and 298, 2 short
        // of the frame edge.
        assertEquals(new Rect(200, 150, 398, 298), CutUtil.calcDisplayPosition(grid, 3, null));
        // Index 4 is past the last of the four cells.
        assertNull(CutUtil.calcDisplayPosition(grid, 4, null));
        // With the shown part at x 0.5 to 1, cell 0 gives left 100 and right 200 over the full
        // height 0 to 150.
        assertEquals(new Rect(100, 0, 200, 150), CutUtil.calcDisplayPosition(grid, 0, new RectF(0.5f, 0f, 1f, 1f)));
        // Index 9 is no cell of the grid. The buffer then holds the whole texture's corners (0,0),
        // (0,1), (1,0) and (1,1).
        FloatBuffer all = CutUtil.calcGLTextureVertexBuffer(grid, 9, null);
        float[] corners = new float[8];
        all.get(corners);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, corners, 0);
        assertTrue(new CutParam(0, 240, 1, 1, 0).isDefaultSize());
    }

    @Test
    public void yuvPlanesAreReorderedToI420() {
        // A 2x2 frame has a 4-byte Y plane and one byte each of the two chroma planes, so the
        // chroma bytes 9, 7 come out swapped as 7, 9.
        byte[] yv12 = {1, 2, 3, 4, 9, 7};
        ByteBuffer i420 = YuvUtil.Companion.swapYV21toI420(ByteBuffer.wrap(yv12), 2, 2);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 7, 9}, i420.array());
        byte[] nv21 = {1, 2, 3, 4, 9, 7};
        // NV21 interleaves V then U after Y. With only one chroma pair, the result equals the YV12
        // case.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 7, 9}, YuvUtil.Companion.swapNV21toI420(ByteBuffer.wrap(nv21), 2, 2).array());
        byte[] nv12 = {1, 2, 3, 4, 7, 9};
        // The extra true reads the pair as NV12, U first, so 7, 9 keeps its order.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 7, 9}, YuvUtil.Companion.swapNV21toI420(ByteBuffer.wrap(nv12), 2, 2, true).array());
    }

    @Test
    public void aBufferStreamReadsItsLengthFromItsStartThenEnds() throws IOException {
        byte[] out = new byte[8];
        // The stream starts at the buffer's position 2 and is limited to 5 bytes, positions 2
        // through 6.
        ByteBufferInputStream limited = new ByteBufferInputStream(ByteBuffer.wrap(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}).position(2), 5);
        assertEquals(5, limited.read(out));
        assertArrayEquals(new byte[]{2, 3, 4, 5, 6, 0, 0, 0}, out);
        assertEquals(-1, limited.read(out));
        // Without a length the stream runs from position 4 to the end, 6 bytes: 4 come in the
        // first read and the last 2 in the second.
        ByteBufferInputStream rest = new ByteBufferInputStream(ByteBuffer.wrap(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}).position(4));
        assertEquals(4, rest.read(out, 0, 4));
        assertEquals(2, rest.read(out, 0, 4));
        // The second read wrote 8 and 9 into out[0] and out[1].
        assertEquals(9, out[1]);
        assertEquals(-1, rest.read(out, 0, 4));
        // A length beyond the buffer's 3 bytes ends at the buffer's end.
        ByteBufferInputStream longer = new ByteBufferInputStream(ByteBuffer.wrap(new byte[]{5, 6, 7}), 5);
        assertEquals(3, longer.read(out, 0, 4));
        assertEquals(-1, longer.read(out, 0, 4));
    }
}
