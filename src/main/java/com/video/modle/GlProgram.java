/*
 * Wraps a GLES 2 program. Its pass-through vertex shader is linked with a caller's fragment
 * shader, and it draws one full-surface triangle strip. The drawers use it in a fixed order: use()
 * first, then upload() for each texture unit and glUniform1i for the samplers, then drawQuad().
 * The static texture() and upload() helpers manage textures apart from any program. Every call
 * needs a current GL context on the calling thread.
 */
package com.video.modle;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GLES 2 program drawing one quad over the whole surface, its texture coordinates given (four
 * points: left-top, left-bottom, right-top, right-bottom, as CutUtil makes them).
 */
class GlProgram {
    /**
     * Clip-space corners in the same order as the texture coordinates: (-1,1) left-top, (-1,-1)
     * left-bottom, (1,1) right-top, (1,-1) right-bottom. As a strip, these four points form two
     * triangles that cover the surface.
     */
    private static final float[] POSITIONS = {-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f};

    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * Package-visible so TextureDraw and TextureDrawYUV can look up their sampler uniforms in it.
     */
    final int program;
    private final FloatBuffer positions;
    private final FloatBuffer texCoords;

    GlProgram(String fragmentShader, FloatBuffer texCoords) {
        this.texCoords = texCoords;
        // GL reads client-side vertex arrays from native memory, so the buffer is direct and in
        // native byte order. It holds 8 floats of 4 bytes, 32 bytes in all.
        positions = ByteBuffer.allocateDirect(POSITIONS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position goes back to 0 after put. Otherwise GL would start reading at the end of
        // the data.
        positions.put(POSITIONS).position(0);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Makes a new texture and leaves it bound on the active unit. CLAMP_TO_EDGE and no mipmaps are
     * what GLES 2 requires for sampling textures whose sides are not powers of two.
     */
    static int texture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Uploads pixels (from the buffer's position) of the given format into unit's texture. */
    static void upload(int unit, int texture, int format, int width, int height, java.nio.Buffer pixels) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Unpack alignment 1 lets rows of any byte length upload unpadded. With the default of 4,
        // a 161-byte chroma row would be read as if it were 164 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Redefines the whole texture on each call, so the frame size may change from one frame to
        // the next.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    void use() {
        GLES20.glUseProgram(program);
    }

    void drawQuad() {
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 8 is 2 floats of 4 bytes, so each vertex's x,y pair is tightly packed, the
        // same as the texture coordinates below.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, positions);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        // The clear uses the current clear color, which is never set here.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attribute arrays are disabled again so that later drawing in the same context does
        // not read these client buffers.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
