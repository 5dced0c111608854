/*
 * Decoder that configures its MediaCodec for HEVC input and starts it once the decoder thread
 * runs.
 */
package com.video.decoder.media_codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.video.decoder.FrameDataProvider

/**
 * 一路H265视频流对应的解码器
 */
class H265Decoder(
    private val mediaCodec: MediaCodec,
    private val dataProvider: FrameDataProvider
) : Decoder(mediaCodec, dataProvider) {

    override fun initMediaCodec() {
        // 1920x1080 only seeds the configured format; the loop reads the actual size from each
        // output format.
        val weight = 1920
        val height = 1080
        val format =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, weight, height)
        mediaCodec.configure(format, null, null, 0)
        mediaCodec.start()
        Log.d(tag, "initMediaCodec:name=" + mediaCodec.codecInfo.name)
        decodeType = DecoderType.H265
    }
}
