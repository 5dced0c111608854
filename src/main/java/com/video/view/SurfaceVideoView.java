/*
 * Draws decoded video frames onto a texture-backed Surface. onData receives each frame from the
 * player. When the player is an FFMpegPlayerInstance with a live render-thread handler, it posts a
 * task that draws the Bitmap, recycles it and updates a per-second frame counter. drawOnSurface
 * builds the Surface once, from the texture entry, sized from the player's cut parameters. onStop
 * acts only on shutdown: it routes a task through the render thread to the main thread, where
 * release frees the texture, Surface and entry.
 */
package com.video.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.video.decoder.PlayerInstance;
import com.video.decoder.ffmpeg.FFMpegPlayerInstance;
import com.video.util.CutUtil;

public class SurfaceVideoView extends BaseVideoView {

    /**
     * Lets the first frame through even while paused, so a paused view still shows a picture; it
     * is cleared by the first draw that gets past the guards in drawOnSurface.
     */
    private boolean isFirstFrame = true;

    /**
     * Counts frames drawn since lastTime; it is read and written only inside tasks run on the
     * render thread.
     */
    private int frameCount;

    /**
     * Start of the current counting window in milliseconds; because it starts at 0, the first
     * frame closes an empty window and logs frameCount=0.
     */
    private long lastTime;


    public SurfaceVideoView(String name, String url){
        super(name, url);
    }

    @Override
    public void onData(Object data) {
        FFMpegPlayerInstance ffMpegPlayerInstance = null;
        if (getPlayer() instanceof FFMpegPlayerInstance ){
            ffMpegPlayerInstance = (FFMpegPlayerInstance) getPlayer();
            // After the first frame, frames that arrive while paused are dropped here without
            // being drawn or recycled.
            if ((this.isFirstFrame || !paused) && (data instanceof Bitmap) ) {
                Bitmap bitmap = (Bitmap) data;
                if (ffMpegPlayerInstance.getRenderThread() != null && ffMpegPlayerInstance.getRenderThread().getHandler() != null){
                    ffMpegPlayerInstance.getRenderThread().getHandler().post(() -> {
                        long now = System.currentTimeMillis();
                        // Example: with lastTime at 5000 and a frame at 6001, the count of frames
                        // drawn since 5000 is logged and the window restarts at 6001.
                        if (now - lastTime > 1000){
                            if (log){
                                Log.d(TAG, "frameCount="+frameCount);
                            }
                            frameCount = 0;
                            lastTime = now;
                        }

                        drawOnSurface(bitmap);

                        // The bitmap is recycled once drawn, so it must not be used again after
                        // being handed to onData.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        System.gc();

                        frameCount ++;
                    });
                }
            }
        }
    }

    /**
     * 画到surface上
     */
    private void drawOnSurface(Bitmap bitmap) {
        if (getPlayer() == null ){
            return ;
        }

        if (textureInfo == null){
            return ;
        }

        if (getPlayer().getStatus() != PlayerInstance.Status.Connected){
            return ;
        }

        // A cut parameter still at its default size takes on the bitmap's size, so the Surface
        // buffer below matches the decoded frame.
        if (getPlayer().getCutParam().isDefaultSize()) {
            getPlayer().getCutParam().width = bitmap.getWidth();
            getPlayer().getCutParam().height = bitmap.getHeight();
        }
        // The Surface is created only once and later frames reuse it, so a later change to the cut
        // size does not resize this buffer.
        if (textureInfo.surface == null){
            //设置输入surface的buffer大小
            SurfaceTexture surfaceTexture = textureInfo.surfaceEntry.surfaceTexture();
            surfaceTexture.setDefaultBufferSize(getPlayer().getCutParam().width, getPlayer().getCutParam().height);
            textureInfo.surface = new Surface(surfaceTexture);
        }
        //显示图片坐标
        Rect srcRect = CutUtil.calcDisplayPosition(getPlayer().getCutParam(), textureInfo.index, textureInfo.showRect);
        if (log) {
            Log.i(TAG, "drawOnSurface:cutParam=" + getPlayer().getCutParam() + ",srcRect=" + srcRect
                    + ",bitmap width=" + bitmap.getWidth() + ",bitmap height=" + bitmap.getHeight());
        }
        //整个画面坐标
        Rect dstRect = new Rect(0, 0, getPlayer().getCutParam().width, getPlayer().getCutParam().height);
        if (textureInfo.surface.isValid()) {
            try {
                Canvas canvas = textureInfo.surface.lockCanvas(dstRect);
                // Clearing first stops old pixels from showing through where the bitmap is
                // transparent.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                textureInfo.surface.unlockCanvasAndPost(canvas);
            }catch(Throwable e){
                Log.e(TAG, "drawOnSurface:catch a throwable:"+e);
            }

        }

        if (isFirstFrame ){
            isFirstFrame = false;
        }
    }

    @Override
    public void onStop(boolean shutdown) {
        // A stop that is not a shutdown keeps the Surface, so drawing can go on with it.
        if (!shutdown)return ;
        FFMpegPlayerInstance ffMpegPlayerInstance = null;
        if (getPlayer() instanceof FFMpegPlayerInstance ) {
            ffMpegPlayerInstance = (FFMpegPlayerInstance) getPlayer();
            if (ffMpegPlayerInstance.getRenderThread() != null && ffMpegPlayerInstance.getRenderThread().getHandler() != null) {
                // Posting to the render thread first puts the release behind any draw tasks
                // already queued there; the release itself then runs on the main thread.
                ffMpegPlayerInstance.getRenderThread().getHandler().post(() -> {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(SurfaceVideoView.this::release);
                });
            }
        }
    }

    /**
     * Each resource is set to null after it is released, so a second call skips it.
     */
    private void release(){
        if (textureInfo.surfaceTexture != null){
            textureInfo.surfaceTexture.releaseTexImage();
            textureInfo.surfaceTexture.release();
            textureInfo.surfaceTexture = null;
        }
        if (textureInfo.surface != null){
            textureInfo.surface.release();
            textureInfo.surface = null;
        }
        if (textureInfo.surfaceEntry != null ){
            textureInfo.surfaceEntry.release();
            textureInfo.surfaceEntry = null;
        }
    }

}
