/*
 * Platform view that shows a URL in a web view, choosing between the system WebView and the
 * imported SDK WebView by useX5Core. The chosen view is created, configured and loaded on the
 * first getView call, then reused until dispose destroys it.
 */
package com.video.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.tencent.smtt.sdk.WebView;

import io.flutter.plugin.platform.PlatformView;

class PlatformWebView implements PlatformView {
    android.webkit.WebView webView;
    WebView tbsWebView;
    Context context;
    String url;
    boolean useX5Core;

    public PlatformWebView(Context context, String url, boolean useX5Core) {
        this.context = context;
        this.url = url;
        this.useX5Core = useX5Core;
    }

    @Override
    public View getView() {
        Log.i("WebFlvPlayer", "-----------------useX5Core=" + useX5Core + ",url=" + url);
        // Both kinds enable JavaScript and a transparent background; only the system WebView also
        // gets file access.
        if (useX5Core) {
            if (tbsWebView != null) {
                return tbsWebView;
            }
            tbsWebView = new WebView(context);
            tbsWebView.getSettings().setJavaScriptEnabled(true);
            tbsWebView.setBackgroundColor(Color.TRANSPARENT);
            tbsWebView.loadUrl(url);
            return tbsWebView;
        } else {
            if (webView != null) {
                return webView;
            }
            webView = new android.webkit.WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl(url);
            return webView;
        }
    }

    @Override
    public void dispose() {
        // Only the view matching useX5Core is destroyed and cleared, so a later getView builds a
        // fresh one.
        if (useX5Core) {
            tbsWebView.destroy();
            tbsWebView = null;
        } else {
            webView.destroy();
            webView = null;
        }
    }
}
