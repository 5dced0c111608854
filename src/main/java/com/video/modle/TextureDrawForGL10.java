/*
 * Draws a BMP-style frame with the fixed-function ES 1 pipeline, working directly on the GL10
 * passed in. The constructor makes the texture once. Each draw() removes a BMP header if there is
 * one, uploads the pixels, and draws a textured strip from the stored positions and coordinates.
 * Both calls must run on the thread that owns the GL context.
 */
package com.video.modle;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a frame of 32-bit BMP pixels (a BMP file, or its pixels alone: BGRA, top row first) of the
 * cut's size with the OpenGL ES 1 pipeline, showing the part that the texture coordinates give.
 */
public class TextureDrawForGL10 {
    private static final float[] POSITIONS = {-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f};
    /**
     * The 14-byte file header plus the 40-byte info header that come before the pixels in a BMP
     * file without a color table.
     */
    private static final int BMP_HEADER_SIZE = 54;

    private final FloatBuffer texCoords;
    private final FloatBuffer positions;
    private final int texture;

    public TextureDrawForGL10(GL10 gl, FloatBuffer texCoords) {
        this.texCoords = texCoords;
        positions = ByteBuffer.allocateDirect(POSITIONS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        positions.put(POSITIONS).position(0);
        int[] textures = new int[1];
        gl.glGenTextures(1, textures, 0);
        texture = textures[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    }

    public void draw(GL10 gl, CutParam cutParam, Buffer frame) {
        Buffer pixels = frame;
        // A frame is treated as a BMP file only when it is a ByteBuffer longer than the header
        // whose first two bytes are "BM". Any other buffer is uploaded from its current position
        // as plain pixels.
        if (frame instanceof ByteBuffer && ((ByteBuffer) frame).limit() > BMP_HEADER_SIZE
                && ((ByteBuffer) frame).get(0) == 'B' && ((ByteBuffer) frame).get(1) == 'M') {
            // duplicate() shares the bytes but has its own position, so skipping the header does
            // not move the caller's buffer.
            pixels = ((ByteBuffer) frame).duplicate().position(BMP_HEADER_SIZE);
        }
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, cutParam.width, cutParam.height, 0, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, pixels);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // A stride of 0 means tightly packed pairs, matching the 2-float layout of both arrays.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, positions);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }
}
