/*
 * Supplies one shared AAC decoder instance whose createMediaCodec builds, configures and starts a
 * MediaCodec for AAC LC input at 16000 Hz, one channel, with ADTS framing and a codec-specific
 * config buffer. BaseAudioDecoder calls it lazily on the first decode call.
 */
package codec.decoder

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

import java.nio.ByteBuffer

object AACDecoder: BaseAudioDecoder() {

    override fun createMediaCodec() {
        mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val inputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,16000, 1)
        inputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_MONO)
        inputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024)
        inputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        inputFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1)

        // AudioSpecificConfig: AAC LC, 16 kHz, mono
        val audioSpecificConfig = ByteBuffer.wrap(byteArrayOf(0x14, 0x08))
        inputFormat.setByteBuffer("csd-0", audioSpecificConfig)
        // No surface or crypto is given, so decoded output stays in ByteBuffers that the base
        // class copies out.
        mediaCodec?.configure(inputFormat, null, null, 0)
        mediaCodec?.start()
    }
}
