/*
 * Builds one WebViewPlatformView for each platform view request, decoding creation arguments with
 * the standard codec and passing them on as a nullable map with the shared messenger.
 */
package com.ralledor.nova_remote_ctrl

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class WebViewFactory(private val messenger: BinaryMessenger): PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String?, Any?>?
        return WebViewPlatformView(context, messenger, viewId, creationParams)
    }
}
