/*
 * Runs one synchronous MediaCodec decode step per call. It creates the codec through the subclass
 * hook on first use, queues the input if an input buffer frees up within 1000 microseconds
 * (otherwise that input is skipped), then drains every ready output buffer into a new byte array
 * passed to the callback. It is synchronized so queue and drain steps of concurrent calls don't
 * interleave.
 */
package codec.decoder

import android.media.MediaCodec

import codec.IAudioDecoder

import java.nio.ByteBuffer

abstract class BaseAudioDecoder: IAudioDecoder {
    var mediaCodec: MediaCodec? = null

    @Synchronized
    override fun decoder(data: ByteBuffer, decode: (ByteArray) -> Unit) {
        if (mediaCodec == null) createMediaCodec()
        val inputIndex = mediaCodec?.dequeueInputBuffer(1000)
        val mBufferinfo = MediaCodec.BufferInfo()

        if (inputIndex != null) {
            if (inputIndex>=0){
                val inputBuffer = mediaCodec?.getInputBuffer(inputIndex)
                inputBuffer?.clear()
                // Copies from the backing array starting at index 0, so data must be array-backed
                // with its content between index 0 and limit.
                inputBuffer?.put(data.array(), 0, data.limit())
                mediaCodec?.queueInputBuffer(inputIndex, 0, data.limit(), 0, 0)
            }
        }

        var outIndex = mediaCodec?.dequeueOutputBuffer(mBufferinfo, 1000)
        // The drain ends on any negative index, which covers try-again-later as well as
        // format-change notices.
        while (outIndex!=null && outIndex >= 0) {

            val outputBuffer = mediaCodec?.getOutputBuffer(outIndex)

            val outData = ByteArray(mBufferinfo.size)
            outputBuffer?.get(outData)
            outputBuffer?.clear()
            decode(outData)
            mediaCodec?.releaseOutputBuffer(outIndex, false)
            outIndex =  mediaCodec?.dequeueOutputBuffer(mBufferinfo, 1000)

        }
    }

    override fun stop() {
        mediaCodec?.stop()
    }

    override fun release() {
        stop()
        mediaCodec?.release()
    }

    abstract fun createMediaCodec()
}
