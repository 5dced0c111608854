/*
 * Draws planar YUV frames through GlProgram. It keeps one luminance texture per plane on units 0,
 * 1 and 2, and the shader samples all three at the same texture coordinate. Because the chroma
 * textures are half size, each U/V sample covers a 2 × 2 block of Y.
 */
package com.video.modle;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Draws an I420 frame (the Y plane, then U and V at a quarter of its size each), showing the part
 * of it that the texture coordinates give.
 */
public class TextureDrawYUV {
    /**
     * Y is used as is and U and V are centered by subtracting 0.5, with the full-range BT.601
     * coefficients. For example, y 0.5 and u = v = 0.5 give grey (0.5, 0.5, 0.5).
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uY;\n"
            + "uniform sampler2D uU;\n"
            + "uniform sampler2D uV;\n"
            + "void main() {\n"
            + "  float y = texture2D(uY, vTexCoord).r;\n"
            + "  float u = texture2D(uU, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(uV, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    private final GlProgram program;
    private final int[] planes = new int[3];

    public TextureDrawYUV(FloatBuffer texCoords) {
        program = new GlProgram(FRAGMENT_SHADER, texCoords);
        for (int i = 0; i < planes.length; i++) {
            planes[i] = GlProgram.texture();
        }
    }

    public void draw(ByteBuffer i420, int width, int height) {
        program.use();
        // Chroma sizes round up so odd frames still fit. A 320 × 241 frame gives ySize 77120 and
        // 160 × 121 chroma planes of 19360 bytes. U starts at 77120 and V at 96480, so the buffer
        // needs 115840 bytes.
        int ySize = width * height;
        int uvWidth = (width + 1) / 2;
        int uvHeight = (height + 1) / 2;
        int uvSize = uvWidth * uvHeight;
        // The offsets always count from byte 0, whatever the caller's position is. Each plane gets
        // its own duplicate, so the caller's buffer is never moved.
        ByteBuffer frame = i420.duplicate();
        frame.position(0);
        GlProgram.upload(0, planes[0], GLES20.GL_LUMINANCE, width, height, frame.duplicate().position(0));
        GlProgram.upload(1, planes[1], GLES20.GL_LUMINANCE, uvWidth, uvHeight, frame.duplicate().position(ySize));
        GlProgram.upload(2, planes[2], GLES20.GL_LUMINANCE, uvWidth, uvHeight, frame.duplicate().position(ySize + uvSize));
        // Each sampler is set to the unit its plane was uploaded to, in the order Y, U, V.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program.program, "uY"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program.program, "uU"), 1);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program.program, "uV"), 2);
        program.drawQuad();
    }
}
