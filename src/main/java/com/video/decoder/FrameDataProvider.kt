/*
 * Base for a stream source shared by one decoder and many consumers. The decoder pulls frames with
 * getNextFrame, checks the backlog with getRemainFrameCount and drops it with clear. The manager
 * matches providers with find, manages consumers and the decoder, and calls start and stop.
 */
package com.video.decoder

import com.video.decoder.media_codec.Decoder
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 为解码器提供待解码的帧数据
 */
abstract class FrameDataProvider(private val muxId: String?, private val url: String) {

    fun getMuxId() = muxId

    fun getUrl() = url

    /**
     * 取出下一个待解码的nalu帧
     */
    abstract fun getNextFrame(): ByteBuffer?

    /**
     * 待处理的nalu帧列表的长度
     */
    abstract fun getRemainFrameCount(): Int

    abstract fun clear()

    /**
     * 准备消费Consumer
     */
    abstract fun addConsumer(consumer: DecodeFrameConsumer)

    /**
     * 开始停止的时候
     */
    abstract fun removeConsumer(consumer: DecodeFrameConsumer)

    abstract fun getConsumerSize(muxId: String?, url: String): Int

    abstract fun getDecoder(): Decoder?

    abstract fun addDecoder(decoder: Decoder)

    abstract fun find(muxId: String?, url: String): Boolean

    /**
     * 开始数据源获取
     */
    abstract fun start()
    /**
     * The manager passes false when tearing a stream down; a decoder passes true only after a
     * native dequeue failure.
     */
    abstract fun stop(rebuild: Boolean)

    /**
     * 打印当前状态
     */
    abstract fun logStatus()

    /**
     * A ConcurrentLinkedQueue can be iterated by the decoder thread while players are added or
     * removed on other threads without a ConcurrentModificationException.
     */
    abstract fun getConsumerList(): ConcurrentLinkedQueue<DecodeFrameConsumer>


}
