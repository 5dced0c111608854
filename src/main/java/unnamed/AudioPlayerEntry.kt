/*
 * Routes Flutter method-channel calls by name to the player manager or to the AAC recorder, keyed
 * by a signalId string. Playback and intercom results go back to Flutter as "onResult" calls
 * carrying the code and the signalId. Recorded data goes over the separate message channel
 * instead. Both channels are nullable fields the caller must assign, or those messages are
 * silently dropped. Every known method replies success(null) at once, before any asynchronous
 * result arrives.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import recorder.AudioRecorderAAC
import timber.log.Timber

class AudioPlayerEntry : MethodChannel.MethodCallHandler {
    var methodChannel: MethodChannel? = null
    var methodChannelData: BasicMessageChannel<Any>? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openAudio" -> {
                // Expects [signalId, url]; templates turn a null element into "null", and a
                // non-list argument throws ClassCastException out of this handler.
                val arguments = call.arguments as List<*>
                val signalId = "${arguments.get(0)}"
                val url = "${arguments.get(1)}"
                AudioPlayerManager.openAudio(signalId, url) {
                    // Pairing the code with signalId, e.g. listOf(0, "a"), lets Flutter tell which
                    // of several streams reported.
                    methodChannel?.invokeMethod("onResult", listOf(it, signalId))
                }
            }
            "muteAudio" -> {
                val signalId = call.arguments as String
                AudioPlayerManager.muteAudio(signalId)
            }
            "openVoiceIntercom" -> {
                val arguments = call.arguments as List<*>
                val signalId = "${arguments.get(0)}"
                val url = "${arguments.get(1)}"
                AudioPlayerManager.openVoiceIntercom(signalId, url) {
                    methodChannel?.invokeMethod("onResult", listOf(it, signalId))
                }
            }
            "closeVoiceIntercom" -> {
                var signalId = call.arguments as String
                AudioPlayerManager.closeVoiceIntercom(signalId)
            }
            "startRecording" -> {
                val signalId = call.arguments as String
                Timber.d("flutter 层调用录音 signalId $signalId, methodChannelData ${methodChannelData}")
                AudioRecorderAAC.start(signalId, { data ->
                    //在主线程中
                    MainScope().launch {
                        methodChannelData?.send(data)
                    }
                })
            }
            "closeRecorder" -> {
                val signalId = call.arguments as String
                Timber.d("flutter 关闭语音对讲 signalId $signalId")
                Timber.d("flutter 关闭语音对讲")
                AudioRecorderAAC.stop(signalId)
            }
            "closeVoiceDataChannel"->{
                var signalId = call.arguments as String
                Timber.d("flutter 关闭语音对讲 signalId $signalId")
                Timber.d("flutter 关闭语音对讲")
            }
            "stopPlaying" -> {
                var signalId = call.arguments as String
                Timber.d("flutter 关闭语音播放 signalId $signalId")
            }
            "onRelease" -> {
                AudioPlayerManager.release()
            }
            else -> {
                // Returning here keeps the success reply below from being sent after
                // notImplemented, since a result may be answered only once.
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }


}
