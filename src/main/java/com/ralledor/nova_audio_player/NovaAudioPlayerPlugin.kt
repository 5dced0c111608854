/*
 * Registers a Flutter plugin on three channels: the nova_audio_player method channel, whose calls
 * go to a shared AudioPlayerEntry that also keeps that channel; an audio message channel; and an
 * intercom message channel, which is handed to the same entry as methodChannelData. The entry and
 * channel live in the companion object, so every plugin instance shares one entry and the channel
 * from the latest attach.
 */
package com.ralledor.nova_audio_player

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import unnamed.AudioPlayerEntry
import utils.printThread

class NovaAudioPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        private var mChannel: MethodChannel? = null
        private var audioPlayerEntry: AudioPlayerEntry = AudioPlayerEntry()
    }


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nova_audio_player")
        mChannel = channel
        // 通道方法注册
        channel.setMethodCallHandler(audioPlayerEntry)
        // 设置通道数据传输通道（音频文件）
        audioPlayerEntry.methodChannel = channel
        // 通道数据传输（音频文件）
        val audioChannel = BasicMessageChannel(
                flutterPluginBinding.binaryMessenger,
                "plugins.nova_audio_player.audio",
                StandardMessageCodec.INSTANCE)
        // Replies with the very message it received, so the Dart sender gets its own value back.
        audioChannel.setMessageHandler { message, reply ->
            printThread("audioChannel receive $message")
            reply.reply(message)
        }
        // 对讲音频数据交换信道
        val intercomChannel = BasicMessageChannel(
                flutterPluginBinding.binaryMessenger,
                "plugins.nova_audio_player.intercom",
                StandardMessageCodec.INSTANCE)

        // The reply argument is ignored, so incoming messages are only passed to printThread and
        // no reply is sent.
        intercomChannel.setMessageHandler { message, _ ->
            printThread("intercomChannel receive $message")
        }

        audioPlayerEntry.methodChannelData = intercomChannel
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android " + android.os.Build.VERSION.RELEASE)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is cleared; mChannel and the entry keep their references.
        mChannel?.setMethodCallHandler(null)
    }
}
