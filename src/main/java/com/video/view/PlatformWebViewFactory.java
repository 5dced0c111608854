/*
 * Creates a PlatformWebView from the url and useX5Core values in the creation map; viewId is not
 * used.
 */
package com.video.view;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class PlatformWebViewFactory extends PlatformViewFactory {


    public PlatformWebViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Map creationParams = (Map<String, String>) args;
        String url = (String) creationParams.get("url");
        // useX5Core defaults to false when the key is absent or null; when present it must be a
        // Boolean.
        boolean useX5Core = creationParams.get("useX5Core") != null ? (boolean) creationParams.get("useX5Core") : false;
        Log.i("PlatformWebViewFactory", "PlatformWebViewFactory.create.url=" + url);

        return new PlatformWebView(context, url, useX5Core);
    }
}
