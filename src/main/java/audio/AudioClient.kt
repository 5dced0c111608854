/*
 * Receives audio from a WebSocket URL and plays it. A callbackFlow turns the provider's callbacks
 * into a stream, which is collected on an IO scope where each buffer is parsed, checked as AAC,
 * decoded and passed to the player. The job field holds the current stream, and cancelling it
 * closes the provider.
 */
package audio

import codec.decoder.AACDecoder
import flow.callbackFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import player.AudioTrackPlayer
import server.WebSocketDataProvider
import timber.log.Timber
import utils.AACByteBuffer
import utils.BufferParser

// 音频接收和播放
class AudioClient {
    private var job: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)
    private val audioTrackPlayer = AudioTrackPlayer()

    fun openAudio(url: String, onResult: (Int) -> Unit) {
        // A second open replaces the first stream, whose provider closes with its job.
        job?.cancel()
        job = callbackFlow {
            val provider = WebSocketDataProvider(url)
            provider.start { buffer, state ->
                when {
                    // States above 1 go to the caller on the main thread. Any other state sends
                    // its buffer into the stream.
                    state > 1 -> {
                        MainScope().launch { onResult.invoke(state) }
                    }
                    else -> {
                        // Blocks the provider's callback until the channel accepts the buffer,
                        // rather than dropping it.
                        this@callbackFlow.trySendBlocking(buffer)
                    }
                }
            }
            // Suspends until the collecting job is cancelled, then closes the provider.
            awaitClose {
                provider.close()
            }
        }.flowOn(Dispatchers.IO).run {
            scope.launch {
                this@run.collect {
                    // Buffers that fail parsing or the AAC check are logged and skipped, and the
                    // stream goes on.
                    val aacBuffer = BufferParser.audioParser(it)
                    if (aacBuffer != null) {
                        if (AACByteBuffer(aacBuffer)) {
                            AACDecoder.decoder(aacBuffer) {
                                audioTrackPlayer.startPlay(it)
                            }
                        } else {
                            Timber.i("Audio play data is not AAC")
                        }
                    } else {
                        Timber.i("Audio play data format is error")
                    }
                }
            }
        }
    }

    // 停止播放
    fun muteAudio() {
        job?.cancel()
        audioTrackPlayer.stopPlay()
    }
}
