/*
 * Draws a 32-bit frame through GlProgram. The constructor links the program and makes one texture.
 * Each draw() binds the program, uploads the frame into texture unit 0, points the sampler at that
 * unit, and draws the quad.
 */
package com.video.modle;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Draws a frame of 32-bit BMP pixels (BGRA, top row first; the buffer at the first pixel) of the
 * cut's size, showing the part of it that the texture coordinates give.
 */
public class TextureDraw {
    /**
     * The texture holds the bytes B, G, R, A in its r, g, b, a channels, so the .bgra swizzle
     * gives them back as red, green, blue and alpha.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord).bgra;\n"
            + "}\n";

    private final GlProgram program;
    private final int texture;

    public TextureDraw(FloatBuffer texCoords) {
        program = new GlProgram(FRAGMENT_SHADER, texCoords);
        texture = GlProgram.texture();
    }

    /**
     * The size comes only from cutParam, so width and height must be set and pixels must hold
     * width × height × 4 bytes.
     */
    public void draw(CutParam cutParam, ByteBuffer pixels) {
        program.use();
        GlProgram.upload(0, texture, GLES20.GL_RGBA, cutParam.width, cutParam.height, pixels);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program.program, "uTexture"), 0);
        program.drawQuad();
    }
}
