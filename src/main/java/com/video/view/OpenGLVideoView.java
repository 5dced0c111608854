/*
 * Renders BMP-formatted RGBA frames into a Flutter texture through an EGL surface managed by
 * EglHelper. onData feeds drawOpenGL, which takes the image size from the BMP header when needed,
 * resizes the SurfaceTexture and draws the pixel data. Drawing and onStop synchronize on one
 * StopSyncObj. Teardown releases EGL on the player's render thread, then the Flutter surface entry
 * on the main thread.
 */
package com.video.view;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.video.decoder.PlayerInstance;
import com.video.decoder.ffmpeg.FFMpegPlayerInstance;
import com.video.modle.TextureDraw;
import com.video.modle.TextureInfo;
import com.video.util.CutUtil;
import com.video.util.EglHelper;
import com.video.util.TextureReleaseHelper;

import io.flutter.view.TextureRegistry;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class OpenGLVideoView extends BaseVideoView {
    private boolean isFirstFrame = true;//是否是第一帧

    private final boolean log = false;

    /**
     * Makes releaseTexture release the surface entry at most once, whichever path calls it.
     */
    private volatile boolean textureReleased = false;//纹理是否完全释放

    private final StopSyncObj stopSyncObj = new StopSyncObj();

    @Override
    public boolean isRenderStopped() {
        return renderStopped || stopSyncObj.stopped;
    }

    public OpenGLVideoView(String videoId, String videoViewId) {
        super(videoId, videoViewId);
    }

    @Override
    public void setTextureInfo(TextureInfo textureInfo) {
        super.setTextureInfo(textureInfo);
        
        // 在设置 TextureInfo 时，确保 SurfaceEntry 的 SurfaceTexture 已经创建并设置了初始尺寸
        if (textureInfo != null && textureInfo.surfaceEntry != null) {
            try {
                SurfaceTexture surfaceTexture = textureInfo.surfaceEntry.surfaceTexture();
                if (surfaceTexture != null) {
                    // Caching the SurfaceTexture here lets drawOpenGL reuse it; a failure is only
                    // logged, and drawOpenGL tries the fetch again.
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
        // While paused, frames are dropped only after one has been drawn, so a view paused from
        // the start still shows its first frame.
        if (!isFirstFrame && paused) {
            return;
        }
        if (!(data instanceof ByteBuffer)) {
            return;
        }
        try {
            drawOpenGL((ByteBuffer) data);
        } catch (RuntimeException e) {
            Log.d(TAG, "drawOpenGL error: " + e.getLocalizedMessage());
        }
    }

    private void drawOpenGL(ByteBuffer rgbaBuf) {
        synchronized (stopSyncObj) {
            // Each check returns without drawing and leaves isFirstFrame unchanged; frames are
            // drawn only while the player status is Connected.
            if (stopSyncObj.stopped || renderStopped) {
                return;
            }
            if (textureInfo == null || textureInfo.surfaceEntry == null) {
                return;
            }
            if (getPlayer() == null) {
                return;
            }
            if (getPlayer().getCutParam() == null) {
                return;
            }
            if (getPlayer().getStatus() != PlayerInstance.Status.Connected) {
                return;
            }

            // duplicate shares the bytes but has its own position, so moving it does not disturb
            // other views reading the same frame.
            ByteBuffer rgbaBufCopy = rgbaBuf.duplicate();
            // BMP stores the width at byte 18 and the height at byte 22, little-endian; abs is
            // taken because a top-down BMP stores a negative height. For example, bytes 80 07 00
            // 00 give 1920.
            if (getPlayer().getCutParam().isDefaultSize()) {
                // 从 BMP 头中读取图像宽高
                byte[] bytes = new byte[4];
                ((Buffer) rgbaBufCopy).position(4 * 4 + 2);
                rgbaBufCopy.get(bytes, 0, 4);
                int widthNow = bytesToint(bytes, 0, 4);
                ((Buffer) rgbaBufCopy).position(4 * 4 + 2 + 4);
                rgbaBufCopy.get(bytes, 0, 4);
                int heightNow = bytesToint(bytes, 0, 4);
                getPlayer().getCutParam().width = Math.abs(widthNow);
                getPlayer().getCutParam().height = Math.abs(heightNow);
            }

            if (textureInfo.surfaceTexture == null) {
                textureInfo.surfaceTexture = textureInfo.surfaceEntry.surfaceTexture();
                if (textureInfo.surfaceTexture == null) {
                    return;
                }
            }
            try {
                if (textureInfo.surfaceTexture != null) {
                    int videoWidth = getPlayer().getCutParam().width;
                    int videoHeight = getPlayer().getCutParam().height;
                    // Each frame resizes the buffer to the current video size, replacing the
                    // 1920x1080 default set in setTextureInfo.
                    textureInfo.surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
                }
                // The EGL context and TextureDraw are built once, and the vertex buffer keeps the
                // cut parameters, index and show rectangle of the first frame that reaches this
                // point.
                if (textureInfo.eglHelper == null) {
                    textureInfo.eglHelper = new EglHelper(textureInfo.surfaceTexture);
                    FloatBuffer vertexBuffer = CutUtil.calcGLTextureVertexBuffer(getPlayer().getCutParam(), textureInfo.index, textureInfo.showRect);
                    textureInfo.textureDraw = new TextureDraw(vertexBuffer);
                }
                if (textureInfo.eglHelper != null) {
                    // 跳过 BMP 头，指向像素数据
                    ((Buffer) rgbaBufCopy).position(4 * 4 + 2 + 36);
                    textureInfo.eglHelper.makeCurr();
                    textureInfo.textureDraw.draw(getPlayer().getCutParam(), rgbaBufCopy);
                    textureInfo.eglHelper.swap();
                }
            } catch (RuntimeException e) {
                // A GL error, such as one after the surface was released, drops this frame without
                // marking the first frame drawn.
                Log.w(TAG, "drawOpenGL skipped after texture released: " + e.getMessage());
                return;
            }
            isFirstFrame = false;
        }
    }

    /**
     * Reads len bytes as a little-endian integer, shifting byte i left by 8*i.
     */
    private int bytesToint(byte[] bytes, int start, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += (bytes[start + i] & 0xFF) << (8 * i);
        }
        return sum;
    }

    @Override
    public void onStop(boolean isStop) {
        if (!isStop) {
            return;
        }
        synchronized (stopSyncObj) {
            // Repeated stops return here, so release is scheduled only once.
            if (renderStopped) {
                return;
            }
            renderStopped = true;
            stopSyncObj.stopped = true;
            // For an FFMpegPlayerInstance with a live render handler, teardown is posted there;
            // for any other player, or a null handler, release runs on the main thread instead.
            PlayerInstance player = getPlayer();
            if (player instanceof FFMpegPlayerInstance) {
                // Posting both stages from the render thread orders them: EGL is released on the
                // thread that used it before the main thread releases the surface entry.
                Handler renderHandler = ((FFMpegPlayerInstance) player).getRenderThread().getHandler();
                if (renderHandler != null) {
                    // 先在渲染线程里释放 OpenGL 资源
                    renderHandler.post(() -> {
                        releaseOpenGL();
                        // 再切回主线程安全释放 GPU 纹理
                        new Handler(Looper.getMainLooper()).post(this::releaseTexture);
                    });
                    return;
                }
            }
            // 如果播放器不是 FFMpegPlayerInstance 或渲染线程已失效，则直接在主线程释放
            new Handler(Looper.getMainLooper()).post(this::release);
        }

    }

    /**
     * 在渲染线程里释放 OpenGL（deinitGL）资源
     */
    private void releaseOpenGL() {
        if (textureInfo != null && textureInfo.eglHelper != null) {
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
        // Detaching the entry first makes any later drawOpenGL call return at its surfaceEntry
        // check.
        if (textureInfo != null && textureInfo.surfaceEntry != null) {
            TextureRegistry.SurfaceTextureEntry surfaceEntry = textureInfo.surfaceEntry;
            textureInfo.surfaceEntry = null;
            textureInfo.surfaceTexture = null;
            TextureReleaseHelper.releaseSurfaceEntry(surfaceEntry, TAG);
        }
        Log.i(TAG, "texture release scheduled,videoPlayerId=" + videoPlayerId + ",videoViewId=" + videoViewId + ",textureId=" + textureId);
    }

    /**
     * Main-thread fallback: the OpenGL release is posted to the render thread if one exists, but
     * releaseTexture runs at once without waiting for it.
     */
    private void release() {
        PlayerInstance player = getPlayer();
        if (player instanceof FFMpegPlayerInstance) {
            Handler renderHandler = ((FFMpegPlayerInstance) player).getRenderThread().getHandler();
            if (renderHandler != null) {
                renderHandler.post(this::releaseOpenGL);
            }
        }
        releaseTexture();
    }
}
