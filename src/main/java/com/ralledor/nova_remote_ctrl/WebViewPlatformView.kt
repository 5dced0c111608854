package com.ralledor.nova_remote_ctrl

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView

/**
 * The remote-control page as a platform view: a WebView loading the creation params' "htmlUrl",
 * the key startCtrl uses for the same page.
 */
class WebViewPlatformView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    creationParams: Map<String?, Any?>?
) : PlatformView {

    private val webView = WebView(context)

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        (creationParams?.get("htmlUrl") as? String)?.let { webView.loadUrl(it) }
    }

    override fun getView(): View = webView

    override fun dispose() {
        webView.destroy()
    }
}
