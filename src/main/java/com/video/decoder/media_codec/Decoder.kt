/*
 * Runs one decoder thread per stream. It pulls NAL frames from its FrameDataProvider, feeds them
 * to a MediaCodec, converts each decoded picture to I420 and hands a copy to every consumer of
 * that provider. run() lets the subclass configure and start the codec, loops in decodeSplitNalu,
 * and always stops and releases the codec in finally. The loop ends when stopDecode has set the
 * flag, or when dequeueing output throws, in which case the provider is told to stop first;
 * callers use stopDecode() and then join().
 */
package com.video.decoder.media_codec

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import com.video.decoder.FrameDataProvider
import com.video.util.YuvUtil
import java.nio.ByteBuffer

/**
 * 一路视频流对应的解码器
 */
abstract class Decoder(
    private val mediaCodec: MediaCodec,
    private val dataProvider: FrameDataProvider
) : Thread() {

    /**
     * Taken from each output format and sent with every dispatched frame.
     */
    private var decodeRealWidth = 0
    private var decodeRealHeight = 0
    protected var decodeType: DecoderType? = null
    private var lastSwitchProviderTimestamp: Long = 0
    /**
     * Volatile so that stopDecode() called on another thread is seen by the loop, which checks it
     * at the top of every iteration.
     */
    @Volatile
    private var stopped = false
    protected var tag = ""

    /**
     * The runtime class name is used, so log tags name the H264 or H265 subclass.
     */
    init {
        tag = javaClass.name
    }

    /**
     * Errors are only logged, so the finally block in run() cannot throw, for example when
     * configure failed and the codec was never started.
     */
    private fun stopMediaCodec() {
        try {
            mediaCodec.stop()
            mediaCodec.release()
        } catch (e: Exception) {
            Log.d(tag, "stop or release has error:$e")
        }
    }

    override fun run() {
        try {
            initMediaCodec()
            decodeSplitNalu()
        } finally {
            stopMediaCodec()
        }
        Log.i(tag, "decoder thread thread was died!")
    }

    private fun decodeSplitNalu() {
        this.lastSwitchProviderTimestamp = System.currentTimeMillis()
        val bufferInfo = MediaCodec.BufferInfo()
        // An input buffer dequeued while no frame was ready stays owned by this loop and is filled
        // on a later round instead of dequeuing another; -1 means none is held.
        var pendingInIndex = -1 // 上一轮没有填入数据的输入缓冲区索引
        while (true) {
            var inputBuffer: ByteBuffer? = null
            var inIndex = pendingInIndex //mediaCodec里面的缓冲区索引
            var outIndex = -1
            if (stopped) {
                return
            }
            // A new input buffer is requested only when none is held. The timeout is in
            // microseconds, so 10000 waits up to 10 ms; a timeout gives a negative index and skips
            // input this round.
            if (inIndex < 0) {
                try {
                    inIndex = mediaCodec.dequeueInputBuffer(10000)
                } catch (e: Exception) {
                    inIndex = -1
                    Log.d(tag, "dequeueInputBuffer has error:$e")
                }
            }
            if (inIndex >= 0) {
                try {
                    inputBuffer = mediaCodec.getInputBuffer(inIndex)
                } catch (e: Exception) {
                    Log.d(tag, "getInputBuffer has error:$e")
                }

                // Frames are taken from the provider only after an input buffer is secured, so
                // none are pulled while the codec has no room.
                val nextFrameByteArray: ByteBuffer? = getCurrProvider().getNextFrame()
                log("nextFrameByteArray=$nextFrameByteArray!!!", tag)
                if (null == nextFrameByteArray) {
                    log("nextFrameByteArray is null!!!", tag)
                    pendingInIndex = inIndex
                }
                // The buffer is cleared so the frame is written from position 0. The whole frame
                // (its limit) is queued from offset 0 with presentation time 0 and no flags, and
                // the held index is given up.
                if (null != nextFrameByteArray) {
                    log("nextFrameByteArray=" + nextFrameByteArray.limit(), tag)
                    inputBuffer?.clear()
                    inputBuffer?.put(nextFrameByteArray)
                    try {
                        mediaCodec.queueInputBuffer(inIndex, 0, nextFrameByteArray.limit(), 0, 0)
                    } catch (e: Exception) {
                        Log.d(tag, "queueInputBuffer has error:$e")
                    }
                    pendingInIndex = -1
                }
            }
            val t1: Long = System.currentTimeMillis()

            var t3: Long = 0 // mediaCodec.getOutputBuffer前的时间
            var t4: Long = 0 // mediaCodec.getOutputBuffer后的时间
            try {
                // Waits up to 10 ms; negative results, such as no output yet or a format or buffer
                // change notice, skip the drain loop.
                outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000)
            } catch (ire: IllegalStateException) {
                // 判断异常是否来自 native_dequeueOutputBuffer
                Log.d(tag, "dequeueOutputBuffer has IllegalStateException:" + ire.printStackTrace())
                // The rebuild flag sent to the provider is true only if the failure came from the
                // native dequeue call, found by scanning the stack trace.
                var jniError = false
                for (element in ire.stackTrace) {
                    if (element.methodName == "native_dequeueOutputBuffer") {
                        jniError = true
                        break
                    }
                }
                getCurrProvider().stop(jniError)
                // Either error ends the decode loop; run() then releases the codec and the thread
                // exits.
                break
            } catch (e: Exception) {
                Log.d(tag, "dequeueOutputBuffer has error:" + e.printStackTrace())
                getCurrProvider().stop(false)
                break
            }
            val t2: Long = System.currentTimeMillis()
            log("video index=$id,inIndex=$inIndex,outIndex=$outIndex", tag)

            // Drains every ready output buffer before feeding the next input.
            while (outIndex >= 0) {

                // A format that cannot be read ends draining for this round.
                val format = try {
                    mediaCodec.getOutputFormat(outIndex)
                } catch (e: Exception) {
                    Log.d(tag, "getOutputFormat has error:$e")
                    null
                } ?: break
                var outputBuffer: ByteBuffer? = null
                try {
                    t3 = System.currentTimeMillis()
                    outputBuffer = mediaCodec.getOutputBuffer(outIndex)
                    t4 = System.currentTimeMillis()
                } catch (e: Exception) {
                    Log.d(tag, "getOutputBuffer has error:$e")
                }

                log("outIndex=$outIndex,format:$format", tag)
                // Size comes from the buffer's own format, so it follows the stream rather than
                // the 1920x1080 used to configure the codec.
                decodeRealWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                decodeRealHeight = format.getInteger(MediaFormat.KEY_HEIGHT)

                log("frameWidth=$decodeRealWidth,frameHeight=$decodeRealHeight", tag)

                if (outputBuffer != null) {
                    outputBuffer.position(0)
                }
                val renderT1 = System.currentTimeMillis()
                // Semi-planar is converted as NV12 (U first), every other format but planar as NV21.
                val colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                // 按颜色格式转换为I420
                val rawData: ByteBuffer? =
                    when (colorFormat) {

                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> {
                            YuvUtil.swapYV21toI420(
                                outputBuffer,
                                decodeRealWidth,
                                decodeRealHeight
                            )
                        }

                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> {
                            YuvUtil.swapNV21toI420(
                                outputBuffer,
                                decodeRealWidth,
                                decodeRealHeight,
                                true
                            )
                        }

                        else -> {
                            YuvUtil.swapNV21toI420(
                                outputBuffer,
                                decodeRealWidth,
                                decodeRealHeight
                            )
                        }
                    }

                // Consumers get copies made in dispatchDecodeBuffer before the buffer goes back
                // with releaseOutputBuffer; false means nothing is rendered to a surface.
                dispatchDecodeBuffer(rawData)
                val renderT2 = System.currentTimeMillis()
                mediaCodec.releaseOutputBuffer(outIndex, false)
                // Polls for the next output with the same 10 ms limit; a negative index ends the
                // drain loop.
                outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000)

                // Logs the output wait, the output buffer fetch time, and the conversion plus
                // dispatch time for this frame.
                StringBuilder().let{
                    it.append("decode buffer used time:").append(t2 - t1).append(",")
                    it.append("output buffer used time:=").append(t4 - t3).append(",")
                    it.append("render used time=").append(renderT2 - renderT1).append(",")
                    log(it.toString(), this.tag)
                }
            }

            val currProvider: FrameDataProvider = getCurrProvider()
            val remainedCount: Int = currProvider.getRemainFrameCount()
            // If more than 100 frames are waiting, for example 150 after a slow stretch, the codec
            // is flushed and the provider's queue cleared. Decoding then restarts from newer data
            // instead of falling further behind.
            val forceResetLimitSize = 100
            if (remainedCount > forceResetLimitSize) {
                Log.i(tag, "解码性能不足,无法处理剩余的帧,未处理帧数=$remainedCount")
                try {
                    mediaCodec.flush()
                } catch (e: Exception) {
                    Log.d(tag, "flush has error:$e")
                }
                currProvider.clear()
                // flush() returns all input buffers to the codec, so a held index would no longer
                // be valid.
                pendingInIndex = -1
            }
        }
    }

    /**
     * Returns its input so it can be used inline.
     */
    fun log(s: String, tag: String): String {
        Log.i(tag, s)
        return s
    }

    /**
     * Each consumer gets its own heap copy. Position is reset to 0 before every copy because get()
     * advances it, and a null conversion result sends nothing.
     */
    private fun dispatchDecodeBuffer(bytes: ByteBuffer?) {
        if (bytes == null) return
        for (consumer in getCurrProvider().getConsumerList()) {
            bytes.position(0)
            val rawData = ByteArray(bytes.remaining())
            bytes.get(rawData)
            Log.d(tag, "dispatchDecodeBuffer:" + bytes.limit())
            consumer.onData(ByteBuffer.wrap(rawData), decodeRealWidth, decodeRealHeight)
        }


    }

    /**
     * Called on the decoder thread at the start of run(); it must configure and start mediaCodec
     * before the loop dequeues buffers.
     */
    protected abstract fun initMediaCodec()

    private fun getCurrProvider(): FrameDataProvider {
        return dataProvider
    }

    /**
     * Only sets the flag; the thread may still be inside a 10 ms dequeue, so callers join() to
     * wait until the codec is released.
     */
    fun stopDecode() {
        this.stopped = true
    }

}
