/*
 * Platform-view wrapper that hosts a GLSurfaceVideoView in a RelativeLayout and forwards player
 * frames to it. onData hands each ByteBuffer to the GL view, which renders it on its own thread.
 * dispose detaches the GL view and removes this instance from the plugin's view registry.
 */
package com.video.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.example.nova_video.NovaVideoPlugin;

import io.flutter.plugin.platform.PlatformView;

import java.nio.ByteBuffer;

public class PlatformVideoView extends BaseVideoView implements PlatformView {
    Context context;
    String videoId;
    int index;

    GLSurfaceVideoView mView;
    RectF showRect;

    public PlatformVideoView(Context context, String videoId, String videoViewId, int index, RectF showRect) {
        super(videoId, videoViewId);
        this.context = context;
        this.videoId = videoId;
        this.index = index;
        this.showRect = showRect;
    }


    @Override
    public void onData(Object data) {
        // Frames that arrive before getView has created the GL view are dropped.
        if (mView == null) {
            return;
        }
        // Pause is checked against the GL view's first-frame flag, so a paused view still shows
        // one frame.
        if (!mView.isFirstFrame() && paused) {
            return;
        }
        if (!(data instanceof ByteBuffer)) {
            return;
        }
        ByteBuffer yuvBuf = (ByteBuffer) data;
        mView.setBuffer(yuvBuf);
    }

    /**
     * Stop is ignored; teardown happens in dispose.
     */
    @Override
    public void onStop(boolean isStop) {

    }


    /**
     * Creates the GL view in its layout on the first call; later calls give the same layout. The
     * player is resolved at that moment and handed to the view.
     */
    @Override
    public View getView() {
        if (mView != null) {
            return (View) mView.getParent();
        }
        RelativeLayout relativeLayout = new RelativeLayout(context);
        mView = new GLSurfaceVideoView(context, getPlayer(), videoId, index, showRect);
        relativeLayout.addView(mView);
        return relativeLayout;
    }

    @Override
    public void dispose() {
        Log.d(TAG, "PlatformVideoView.dispose");
        // Only mView is removed from its parent; the layout returned by getView is not detached
        // here.
        ViewParent parent = mView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(mView);
        }
        NovaVideoPlugin.videoViewEntry.removeVideoViewInstance(videoId, this);
    }


}
