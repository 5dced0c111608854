/*
 * Frames audio byte streams: audioParser keeps a 7-byte header in the shared head buffer and
 * prepends it to the next chunk of any other size, voiceParser drops a 4-byte prefix, and
 * recorderParser prepends a big-endian length.
 */
package utils

import java.nio.Buffer
import java.nio.ByteBuffer

import timber.log.Timber

object BufferParser {
    private const val AUDIO_HEAD_BUFFER_LIMIT = 7
    private const val VOICE_HIKVISION_LEN_LIMIT = 4
    private val head: ByteBuffer = ByteBuffer.allocate(AUDIO_HEAD_BUFFER_LIMIT)

    fun audioParser(data: ByteBuffer): ByteBuffer? {
        var res: ByteBuffer? = null

        Timber.d("data: ${data.limit()}")

        // Only a 7-byte chunk replaces the header, so a header call must come before the body it
        // belongs to.
        if (data.limit() == AUDIO_HEAD_BUFFER_LIMIT) {
            head.apply {
                printData("head ", this)
                (this as Buffer).clear()
                put(data)
            }
        } else {
            head.apply {
                printData("combine ", this)
                // A 7-byte header plus a 100-byte chunk gives 107 bytes, returned with its
                // position left at the end.
                res = combineByteBuffer(this, data)
            }
        }

        return res
    }

    fun voiceParser(data: ByteBuffer): ByteBuffer? {
        var res: ByteBuffer? = null
        if (data.limit() > AUDIO_HEAD_BUFFER_LIMIT + VOICE_HIKVISION_LEN_LIMIT) {
            // Needs more than 11 bytes: 20 in gives the last 16 out.
            res = cutOffByteBuffer(data, VOICE_HIKVISION_LEN_LIMIT)
        }

        return res
    }

    fun recorderParser(data: ByteArray): ByteArray {
        val frameLen = numberToByteArray(data.size)
        // Reversed to big-endian, so a size of 300 is written as 00 00 01 2C.
        frameLen.reverse()
        val frame = ByteArray(data.size + 4)
        System.arraycopy(frameLen, 0, frame, 0, frameLen.size)
        System.arraycopy(data, 0, frame, frameLen.size, data.size)
        return frame
    }
}
