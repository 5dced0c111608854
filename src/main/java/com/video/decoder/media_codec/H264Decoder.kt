/*
 * Decoder that configures its MediaCodec for AVC input and starts it once the decoder thread runs.
 */
package com.video.decoder.media_codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import com.video.decoder.FrameDataProvider

/**
 * 一路H264视频流对应的解码器
 */
class H264Decoder(
    private val mediaCodec: MediaCodec,
    dataProvider: FrameDataProvider
) : Decoder(mediaCodec, dataProvider) {

    override fun initMediaCodec() {
        val format =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        // With no surface, decoded pictures come out in byte buffers, which Decoder converts and
        // copies.
        mediaCodec.configure(format, null, null, 0)
        mediaCodec.start()
        Log.d(tag ,"initMediaCodec:name=" + mediaCodec.codecInfo.name)
        decodeType = DecoderType.H264
    }
}
