/*
 * Runs a two-way voice intercom over a WebSocket. Frames arriving on the socket become a flow that
 * is parsed, checked as AAC, decoded and played. A second flow carries AAC frames recorded for the
 * signal id out through the same socket. Both flows are collected on one IO scope, and the shared
 * isStopped flag makes both collectors drop frames once closeVoiceIntercom runs.
 */
package voice

import codec.decoder.AACDecoder
import flow.callbackFlow
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.flowOn
import player.AudioTrackPlayer
import recorder.AudioRecorderAAC
import server.WebSocketDataProvider
import timber.log.Timber
import utils.AACByteBuffer
import utils.BufferParser

class VoiceIntercomClient {

    private var voiceJob: Job? = null
    private var recorderJob: Job? = null

    private var webSocketDataProvider: WebSocketDataProvider? = null

    private val audioTrackPlayer = AudioTrackPlayer()

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Cleared by each open and set by closeVoiceIntercom; both collectors skip frames while it is
     * true.
     */
    private var isStopped = false

    fun openVoiceIntercom(signalId: String, url: String, onResult: (Int) -> Unit) {
        // A client closed before talks again when it is opened again.
        isStopped = false
        val intercomDataFlow = callbackFlow<ByteBuffer> {
            webSocketDataProvider = WebSocketDataProvider(url)

            webSocketDataProvider?.start { buffer, result ->
                // Codes above 1 stop the recorder and are reported on the main thread, offset by 10
                if (result > 1) {
                    recorderJob?.cancel()
                    MainScope().launch {
                        onResult(result + 10)
                    }
                } else {
                    // Codes 0 and 1 forward the frame, blocking the socket callback until the flow
                    // accepts it.
                    trySendBlocking(buffer)
                }
            }
            // Keeps the flow open until voiceJob is cancelled, then closes the socket.
            awaitClose { webSocketDataProvider?.close() }
        }.flowOn(Dispatchers.IO)

        voiceJob = scope.launch {
            intercomDataFlow.collect {
                if (isStopped) {
                    // Skips only this frame; collection ends only when the job is cancelled.
                    return@collect
                }
                val aacBuffer = BufferParser.voiceParser(it)
                if (aacBuffer != null) {
                    val isAAC = AACByteBuffer(aacBuffer)
                    if (isAAC) {
                        AACDecoder.decoder(aacBuffer) {
                            audioTrackPlayer.startPlay(it)
                        }
                    } else {
                        Timber.i("Voice intercom data is not AAC")
                    }
                } else {
                    Timber.i("Voice intercom data format is error")
                }
            }
        }

        val aacDataFlow = callbackFlow<ByteArray> {
            AudioRecorderAAC.start(signalId) { aac ->
                trySendBlocking(aac)
            }

            // Runs when recorderJob is cancelled, either by close or by a socket code above 1.
            awaitClose {
                AudioRecorderAAC.stop(signalId)
            }
        }.flowOn(Dispatchers.IO)

        recorderJob = scope.launch {
            aacDataFlow.collect {
                if (isStopped) {
                    return@collect
                }
                // Uses whichever provider the incoming flow last stored; nothing is sent while the
                // field is null.
                webSocketDataProvider?.send(it)
            }
        }
    }

    fun closeVoiceIntercom() {
        // The flag is set first so frames already in flight are dropped before the jobs are
        // cancelled and playback stops.
        isStopped = true
        voiceJob?.cancel()
        recorderJob?.cancel()
        audioTrackPlayer.stopPlay()
    }
}
