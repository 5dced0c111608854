/*
 * Wraps one Android view for Flutter's platform-view system, chosen by viewType on the first
 * getView call: 2 gives FlyTuManager's mouse pad view, 3 its touch pad view, and any other value
 * the mirror view sized by x, y, w and h. The view is kept until dispose clears it.
 */
package com.video;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.platform.PlatformView;

class PlatformFlyTuView implements PlatformView {
    View mView;
    Context context;
    int viewType = 1;
    static String TAG = "PlatformFlyTuView";
    double x;
    double y;
    double w;
    double h;
    /**
     * viewType is not stored here and keeps its default 1, so this instance always builds the
     * mirror view.
     */
    public PlatformFlyTuView(Context context, int viewType, double x, double y, double w, double h) {
        this.context = context;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public PlatformFlyTuView(Context context, int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    @Override
    public View getView() {
        if (mView == null) {
            if (viewType == 2) {
              mView = FlyTuManager.getInstance().getMousePadView();
            } else if (viewType == 3) {
              mView = FlyTuManager.getInstance().getTouchPadView();
            } else {
                mView = FlyTuManager.getInstance().getMirrorView(x,y,w,h);
            }
        }
        // The cast assumes every view returned is a ViewGroup.
        Log.i(TAG, "getView()："  + "parent=" + mView.getParent() +  ",child count=" + ((ViewGroup)mView).getChildCount());
        return mView;
    }

    public void removeView() {
        if(mView != null && mView.getParent() != null) {
           Log.i(TAG, "removeView()："  + "parent=" + mView.getParent());
           ((ViewGroup)mView.getParent()).removeView(mView);
        }
    }

    @Override
    public void dispose() {
        mView = null;
    }
}
