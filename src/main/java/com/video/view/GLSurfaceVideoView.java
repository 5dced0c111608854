/*
 * GLSurfaceView that draws decoded frames with OpenGL ES 1.x on its own GL thread. setBuffer
 * stores a frame and requests a render, and onDrawFrame then draws the most recent buffer through
 * TextureDrawForGL10 using the player's cut parameters. The vertex positions are computed once for
 * each surface creation, from the cut parameters, the tile index and the optional show rectangle.
 */
package com.video.view;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.video.decoder.PlayerInstance;
import com.video.modle.TextureDrawForGL10;
import com.video.util.CutUtil;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceVideoView extends GLSurfaceView implements GLSurfaceView.Renderer {
    public static final String TAG = "GLSurfaceVideoView";
    String videoId;
    int index;
    RectF showRect;
    private boolean isFirstFrame = true;
    Buffer buffer;
    TextureDrawForGL10 textureDrawForGL10;
    PlayerInstance player;

    public GLSurfaceVideoView(Context context, PlayerInstance player, String videoId, int index, RectF showRect) {
        super(context);
        this.videoId = videoId;
        this.index = index;
        this.showRect = showRect;
        this.player = player;
        init();
    }

    private void init() {
        setEGLContextClientVersion(1);
        setRenderer(this);
        // Draws only when requestRender is called, so nothing is rendered until setBuffer delivers
        // a frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        FloatBuffer vertexBuffer = CutUtil.calcGLTextureVertexBuffer(player.getCutParam(), index, showRect);
        textureDrawForGL10 = new TextureDrawForGL10(gl, vertexBuffer);
        Log.d(TAG, "onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        Log.d(TAG, "onSurfaceChanged:width=" + width + ",height=" + height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A render can happen before any frame arrives, for example right after the surface is
        // created; it is skipped and isFirstFrame stays true.
        if (buffer == null) {
            Log.d(TAG, "GLSurfaceVideoView.onDrawFrame:buffer is null!");
            return;
        }
        textureDrawForGL10.draw(gl, player.getCutParam(), buffer);
        isFirstFrame = false;
    }

    public void setBuffer(Buffer buffer) {
        this.buffer = buffer;
        this.requestRender();
    }

    public boolean isFirstFrame() {
        return isFirstFrame;
    }
}
