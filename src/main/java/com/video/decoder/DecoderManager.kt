/*
 * Keeps one shared data provider per stream and attaches players to it as consumers.
 * onNewPlayerInstance reuses the first provider whose find() matches the player's muxId and url.
 * If none matches, it starts a new WebSocketDataProvider whose callback is wired to createDecoder.
 * createDecoder stops and joins any decoder the provider already has, then builds a MediaCodec and
 * an H264Decoder or H265Decoder thread for it. onStopPlayerInstance detaches the player and, once
 * no consumer is left, stops the provider, stops and joins its decoder and drops the provider;
 * both entry points are synchronized on this manager.
 */
package com.video.decoder

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import com.video.decoder.media_codec.Decoder
import com.video.decoder.media_codec.DecoderType
import com.video.decoder.media_codec.H264Decoder
import com.video.decoder.media_codec.H265Decoder
import com.video.decoder.media_codec.MediaCodecPlayerInstance
import com.video.decoder.media_codec.WebSocketDataProvider

/**
 * 管理视频流数据提供者和解码器的类
 * - 按 {muxId, url} 查找已有的数据提供者，找不到时新建一路独立的 DataProvider 数据提供者
 * - 解码后的视频帧，会转发给 PlayerInstance
 */
class DecoderManager {

    /**
     * Providers in creation order; lookups return the first match. Entries are added in
     * onNewPlayerInstance and removed in onStopPlayerInstance, both under this object's lock.
     */
    private val dataProviders = mutableListOf<FrameDataProvider>()

    /**
     * 当一个播放实例被创建
     */
    @Synchronized
    fun onNewPlayerInstance(player: MediaCodecPlayerInstance) {
        val provider = findProviderByMuxIdOrUrl(player.muxId, player.url)
        if (null != provider) {
            provider.addConsumer(player)
            Log.i(TAG, "findDecoder is true," + provider.hashCode())
        } else {
            // The lambda receives a codec type and the provider it belongs to, so the provider can
            // have its decoder created or replaced each time it invokes it.
            val webSocketDataProvider =
                WebSocketDataProvider(player.muxId, player.url) { type, provider ->
                    createDecoder(type, provider)
                }
            // The player is added before start(), so it is already in the consumer list when the
            // provider begins running; the provider enters the manager's list only after start()
            // returns.
            webSocketDataProvider.addConsumer(player)
            webSocketDataProvider.start()
            this.dataProviders.add(webSocketDataProvider)
        }
    }

    /**
     * Replaces the provider's decoder. The old thread is told to stop and is joined first, so its
     * codec is released in its own finally before a new codec is created. An interrupt while
     * joining restores the interrupt flag and still goes on to create the new decoder.
     */
    private fun createDecoder(decodeType: DecoderType, provider: FrameDataProvider) {
        var findDecoder = provider.getDecoder()
        if (null != findDecoder) {
            Log.i(TAG, "destroy current Decoder! ${findDecoder.hashCode()}")
            findDecoder.stopDecode()
            try {
                findDecoder.join()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.w(TAG, "Thread interrupted while waiting for decoder to stop: ${findDecoder.hashCode()}", e)
            }
            findDecoder = null
        }

        // The codec is chosen by type and device, then wrapped in the matching Decoder subclass.
        // The decoder is registered with the provider before its thread starts, so getDecoder()
        // can find it for a later stop.
        var decoder = matchDecoder(decodeType, createMediaCodec(decodeType), provider)
        findDecoder = decoder
        provider.addDecoder(findDecoder)
        decoder.start()
        Log.i(TAG, "create a new Decoder:" + decoder.hashCode())
    }

    /**
     * 当一个播放实例被销毁
     */
    @Synchronized
    fun onStopPlayerInstance(player: MediaCodecPlayerInstance) {
        val findProvider = findProviderByMuxIdOrUrl(player.muxId, player.url)
        Log.i(TAG, "onStopPlayerInstance:findProvider\uff1a$findProvider ${player.url}")
        if (null != findProvider) {
            findProvider.removeConsumer(player)
            // Only when no consumer remains for this muxId/url is the stream torn down; otherwise
            // the remaining players keep sharing the provider and its decoder.
            if (findProvider.getConsumerSize(player.muxId, player.url) == 0) {
                Log.i(TAG, "onStopPlayerInstance:findDataProvider.stop, muxId ${player.muxId}, url ${player.url}")
                findProvider.stop(false)
                // The decoder is stopped and joined after the provider, and the provider leaves
                // the list only afterwards, so a later player for the same stream gets a fresh
                // provider.
                findProvider.getDecoder()?.let { decoder ->
                    decoder.stopDecode()
                    try {
                        decoder.join()
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        Log.w(TAG, "Thread interrupted while waiting for decoder to stop: ${decoder.hashCode()}", e)
                    }
                }
                this.dataProviders.remove(findProvider)
            }
        } else {
            Log.i(TAG, "onStopPlayerInstance: not find Provider")
        }
    }

    /**
     * 根据muxId或url查找第一个匹配的数据提供者
     */
    private fun findProviderByMuxIdOrUrl(muxId: String?, url: String): FrameDataProvider? {
        // Matching is delegated to each provider's find(); the first provider returning true wins,
        // and null tells the caller a new provider is needed.
        for (provider in this.dataProviders) {
            val find = provider.find(muxId, url)
            Log.i(TAG, "findProviderByMuxIdOrUrl: find:$find")
            if (find) {
                return provider
            }
        }
        return null
    }

    /**
     * H264 maps to the AVC MIME type with getMediaCodecByBand's default software name; H265 maps
     * to HEVC with an HEVC software codec name.
     */
    private fun createMediaCodec(decoderType: DecoderType): MediaCodec {
        var h264Decoder: MediaCodec
        when (decoderType) {
            DecoderType.H264 ->
                h264Decoder = getMediaCodecByBand(MediaFormat.MIMETYPE_VIDEO_AVC)

            DecoderType.H265 ->
                h264Decoder = getMediaCodecByBand(MediaFormat.MIMETYPE_VIDEO_HEVC, "c2.android.hevc.decoder")
        }
        return h264Decoder
    }

    /**
     * Picks how to create the codec from Build.BRAND and Build.MODEL. Listed brand/model
     * combinations get the named software codec softName via createByCodecName, and every other
     * device gets the default decoder for the MIME type hardName via createDecoderByType. Brands
     * are compared as exact, case-sensitive strings, so a brand reported in another case falls to
     * the default branch.
     */
    private fun getMediaCodecByBand(hardName: String,
        softName: String = "c2.android.avc.decoder"
    ): MediaCodec {
        // The full codec list is logged every time a codec is created.
        printCodecInfo()
        Log.i(TAG, "softName:$softName,hardName:$hardName")
        var hEVCDecoder: MediaCodec
        // 部分品牌/机型改用软解码器
        when (Build.BRAND) {
            BRAND_HUAWEI -> {
                // For this brand three model prefixes take the software codec; any other model of
                // the brand takes the default decoder.
                hEVCDecoder = if (Build.MODEL.startsWith("AGS6")) {
                    MediaCodec.createByCodecName(softName)
                } else if (Build.MODEL.startsWith("AGS5")) {
                    MediaCodec.createByCodecName(softName)
                } else if (Build.MODEL.startsWith("GOT")) {
                    MediaCodec.createByCodecName(softName)
                } else {
                    MediaCodec.createDecoderByType(hardName)
                }
            }

            // Here the model must match exactly, not by prefix.
            BRAND_XIAOMI ->
                hEVCDecoder = if (Build.MODEL == "23046RP50C") {
                    MediaCodec.createByCodecName(softName)
                } else {
                    MediaCodec.createDecoderByType(hardName)
                }

            // For this brand every model takes the software codec.
            BRAND_SAMSUNG -> hEVCDecoder = MediaCodec.createByCodecName(softName)

            else -> hEVCDecoder = MediaCodec.createDecoderByType(hardName)
        }
        return hEVCDecoder
    }

    /**
     * Treats a codec as hardware-backed only when its name starts with OMX; a null name yields
     * false.
     */
    private fun isHardDecoder(decoderName: String?): Boolean {
        return decoderName != null && decoderName.startsWith("OMX")
    }

    /**
     * Both cases hand the same provider to the decoder, which pulls frames from it and sends
     * output to its consumers.
     */
    private fun matchDecoder(decoderType: DecoderType, mediaCodec: MediaCodec, provider: FrameDataProvider): Decoder {
        var decoder: Decoder
        when (decoderType) {
            DecoderType.H264 -> decoder = H264Decoder(mediaCodec, provider)
            DecoderType.H265 -> decoder = H265Decoder(mediaCodec, provider)
        }
        return decoder
    }

    private fun printCodecInfo() {
        Log.i(TAG, "codecs in this device:")
        val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val codecInfos = mediaCodecList.codecInfos
        for (codecInfo in codecInfos) {
            val type = codecInfo.name
            if (codecInfo.isEncoder) {
                Log.i(TAG, "Encoder: $type")
            } else {
                Log.i(TAG, "Decoder: $type")
            }
            val supportedTypes = codecInfo.supportedTypes
            for (i in supportedTypes.indices) {
                val format = supportedTypes[i]
                Log.d(TAG, "Supported format: $format")
            }
        }
    }

    companion object {
        private const val TAG = "logStatus"

        const val reuseDecoder = false

        private const val BRAND_HUAWEI = "HUAWEI"

        private const val BRAND_SAMSUNG = "samsung"

        private const val BRAND_XIAOMI = "Xiaomi"

        /**
         * Shared manager; the setter is private, so only this class can replace it.
         */
        var instance = DecoderManager()
            private set

        /**
         * Logs the provider count, then asks each provider to log its own state.
         */
        fun logStatus() {
            Log.i(TAG, "decoders size:" + instance.dataProviders.size)
            for (provider in instance.dataProviders) {
                provider.logStatus()
            }
        }
    }

}
