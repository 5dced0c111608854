/*
 * Builds platform views from a creation-params map whose viewType picks the kind. Types 2 and 3
 * get a new view on each call. Any other type gets a mirror view kept in one field; a later create
 * detaches and drops the old one before making its replacement.
 */
package com.video;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class PlatformFlyTuViewFactory extends PlatformViewFactory {
    private PlatformFlyTuView platformFlyTuView;
    static String TAG = "PlatformFlyTuViewFactory";
    public PlatformFlyTuViewFactory(MessageCodec<Object> mc) {
        super(mc);
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        double x = 0;
        double y = 0;
        double h = 0;
        double w = 0;
        Map<String, Object> map = (Map<String, Object>) args;
        int viewType = (int) map.get("viewType");
        Log.i(TAG, (platformFlyTuView == null) + "ssss PlatformWebViewFactory.create.viewType=" + viewType);

        if(viewType != 2 && viewType != 3) {
           // These casts need Dart doubles; a missing key gives null, and unboxing it throws.
           x = (Double) map.get("x");
           y = (Double) map.get("y");
           w = (Double) map.get("w");
           h = (Double) map.get("h");
           if(platformFlyTuView == null) {
            platformFlyTuView = new PlatformFlyTuView(context, viewType, x, y, w, h);
           } else {
               // removeView must come first: dispose nulls the view, and after that removeView
               // would find nothing to detach.
               platformFlyTuView.removeView();
               platformFlyTuView.dispose();
               platformFlyTuView = new PlatformFlyTuView(context, viewType, x, y, w, h);
               Log.i(TAG, "TO SET MODE");
           }
        } else {
            return new PlatformFlyTuView(context, viewType);
        }

        return platformFlyTuView;
    }

}
