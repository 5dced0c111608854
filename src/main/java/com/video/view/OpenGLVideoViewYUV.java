/*
 * Renders YUV frames into a Flutter texture through an EGL surface managed by EglHelper, drawing
 * with TextureDrawYUV at the player's cut size. Frames come in through onData and are drawn only
 * while the player status is Start; drawing and stopping synchronize on one StopSyncObj. onStop
 * hands EGL teardown to the player as a Job, whose follow-up posts the release of the Flutter
 * surface entry to the main thread.
 */
package com.video.view;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.video.decoder.Job;
import com.video.decoder.PlayerInstance;
import com.video.modle.TextureDrawYUV;
import com.video.modle.TextureInfo;
import com.video.util.CutUtil;
import com.video.util.EglHelper;
import com.video.util.TextureReleaseHelper;

import io.flutter.view.TextureRegistry;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class OpenGLVideoViewYUV extends BaseVideoView {

    private boolean isFirstFrame = true;//是否是第一帧
    private final StopSyncObj stopSyncObj = new StopSyncObj();

    /**
     * Makes releaseTexture run at most once.
     */
    private volatile boolean textureReleased = false;//纹理是否完全释放

    public OpenGLVideoViewYUV(String videoId, String videoViewId) {
        super(videoId, videoViewId);
    }

    @Override
    public boolean isRenderStopped() {
        return renderStopped || stopSyncObj.stopped;
    }

    @Override
    public void setTextureInfo(TextureInfo textureInfo) {
        super.setTextureInfo(textureInfo);
        
        // 在设置 TextureInfo 时，确保 SurfaceEntry 的 SurfaceTexture 已经创建并设置了初始尺寸
        if (textureInfo != null && textureInfo.surfaceEntry != null) {
            try {
                SurfaceTexture surfaceTexture = textureInfo.surfaceEntry.surfaceTexture();
                // Caching the SurfaceTexture here lets drawOpenGL reuse it; a failure is only
                // logged.
                if (surfaceTexture != null) {
                    textureInfo.surfaceTexture = surfaceTexture;
                    // 设置默认初始尺寸，实际尺寸会在绘制时根据视频尺寸更新
                    surfaceTexture.setDefaultBufferSize(1920, 1080);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to create SurfaceTexture: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onData(Object data) {
        // A paused view drops frames only after its first frame has been drawn, so it still shows
        // one image.
        if (!isFirstFrame && paused) {
            return;
        }
        if (!(data instanceof ByteBuffer)) {
            return;
        }
        try {
            drawOpenGL((ByteBuffer) data);
        } catch (RuntimeException e) {
            Log.d(TAG, "drawOpenGL error" + e.getLocalizedMessage());
        }

    }

    private void drawOpenGL(ByteBuffer yuvBuffer) {
        synchronized (stopSyncObj) {
            if (stopSyncObj.stopped || renderStopped) {
                return;
            }
            if (textureInfo == null || textureInfo.surfaceEntry == null) {
                return;
            }
            if (getPlayer() == null) {
                // These messages print only when the inherited log flag is set, and it defaults to
                // false.
                if (log) {
                    Log.i(TAG, "drawOpenGL:player is null!");
                }
                return;
            }
            if (getPlayer().getCutParam() == null) {
                if (log) {
                    Log.i(TAG, "drawOpenGL:player's cutParam is null!");
                }
                return;
            }
            // Any status other than Start skips the frame without drawing.
            if (getPlayer().getStatus() != PlayerInstance.Status.Start) {
                return;
            }
            //不同对象获取的YUVbuffer都是同一个对象,这里需要用两个不同的position来一块同时使用
            //否则对一个Buffer的position进行修改会影响其它的对象
            ByteBuffer yuvBuf = yuvBuffer.duplicate();
            if (textureInfo.surfaceTexture == null) {
                textureInfo.surfaceTexture = textureInfo.surfaceEntry.surfaceTexture();
            }
            if (textureInfo.surfaceTexture != null) {
                int videoWidth = getPlayer().getCutParam().width;
                int videoHeight = getPlayer().getCutParam().height;
                // Resizes the buffer to the video size on each frame, replacing the 1920x1080
                // default from setTextureInfo.
                textureInfo.surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
            }
            // EGL and the YUV drawer are set up once, and the vertex buffer keeps the cut
            // parameters, index and show rectangle of the first frame that reaches this point.
            if (textureInfo.eglHelper == null) {
                textureInfo.eglHelper = new EglHelper(textureInfo.surfaceTexture);
                Log.i(TAG, "eglHelper init success!!!");
                FloatBuffer vertexBuffer = CutUtil.calcGLTextureVertexBuffer(getPlayer().getCutParam(), textureInfo.index, textureInfo.showRect);
                textureInfo.textureDrawYUV = new TextureDrawYUV(vertexBuffer);
            }
            if (textureInfo.eglHelper != null) {
                try {
                    textureInfo.eglHelper.makeCurr();
                    // The drawer gets the cut parameters' width and height together with the
                    // buffer.
                    textureInfo.textureDrawYUV.draw(yuvBuf, getPlayer().getCutParam().width, getPlayer().getCutParam().height);
                    textureInfo.eglHelper.swap();
                } catch (RuntimeException e) {
                    // A GL failure drops the frame and leaves isFirstFrame true.
                    Log.w(TAG, "drawOpenGL skipped after texture released: " + e.getMessage());
                    return;
                }
            }

            isFirstFrame = false;
        }
    }

    @Override
    public void onStop(boolean isStop) {
        if (!isStop) {
            return;
        }
        synchronized (stopSyncObj) {
            // A second stop returns here, so the release Job is queued only once.
            if (renderStopped) {
                return;
            }
            renderStopped = true;
            stopSyncObj.stopped = true;
            // The first runnable releases EGL and the second posts releaseTexture to the main
            // looper. Both are queued on the player as a Job instead of running here under the
            // lock.
            getPlayer().addJob(new Job(this::releaseOpenGL, () -> {
                // OpenGL 资源释放后，再切回主线程释放纹理
                new Handler(Looper.getMainLooper()).post(this::releaseTexture);
            }));
        }
    }

    /**
     * 在渲染线程里释放 OpenGL（deinitGL）资源
     */
    private void releaseOpenGL() {
        // Clearing eglHelper makes a repeated release skip deInitGL.
        if (textureInfo.eglHelper != null) {
            textureInfo.eglHelper.deInitGL();
            textureInfo.eglHelper = null;
        }
    }

    /**
     * 在主线程里释放 GPU 纹理资源
     */
    private void releaseTexture() {
        if (textureReleased) {
            return;
        }
        textureReleased = true;
        long textureId = getTextureId();
        // Detaching the entry before releasing it makes the surfaceEntry check in drawOpenGL fail
        // from now on.
        if (textureInfo != null && textureInfo.surfaceEntry != null) {
            TextureRegistry.SurfaceTextureEntry surfaceEntry = textureInfo.surfaceEntry;
            textureInfo.surfaceEntry = null;
            textureInfo.surfaceTexture = null;
            TextureReleaseHelper.releaseSurfaceEntry(surfaceEntry, TAG);
        }
        Log.i(TAG, "texture release scheduled,videoPlayerId=" + videoPlayerId + ",videoViewId=" + videoViewId + ",textureId=" + textureId);
    }

}
