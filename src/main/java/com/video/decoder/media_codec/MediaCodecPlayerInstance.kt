/*
 * Buffers decoded frames from a decoder and hands them to render callbacks on one dedicated render
 * thread, controlled through Flutter method-channel calls. startTask reads the stream parameters,
 * registers the instance with DecoderManager and starts the thread. From then on onData copies
 * each incoming frame into a buffer from frameBufferPool and queues it in place of whatever was
 * waiting. The render thread runs pending surface jobs, sleeps for an adaptively sampled delay,
 * passes the newest frame to each callback at most once per frame interval and releases the buffer
 * back to the pool. stopTask sets stopped, frees queued buffers and joins the thread.
 */
package com.video.decoder.media_codec

import android.os.SystemClock
import android.util.Log

import com.example.nova_video.NovaVideoPlugin
import com.video.decoder.DecodeFrameConsumer
import com.video.decoder.DecoderManager
import com.video.decoder.PlayerInstance
import com.video.modle.CutParam
import com.video.util.DirectFrameBufferPool
import com.video.view.BaseVideoView

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Interface定义的事件消费方可以多线程实现, 其中包括调用者单线程和自己创建的多线程,
 * 在这里我们消费方使用串行方式处理事件, 我们在这里创建了一个渲染线程
 * 用于处理所有的解码数据, 但是这个也增加了我们渲染的延时
 */
class MediaCodecPlayerInstance constructor(playerViewType: Int) :
    PlayerInstance(playerViewType), DecodeFrameConsumer {

    /**
     * Written by the decoder side in onData and read by the render thread, so it must be a
     * concurrent queue; every buffer in it came from frameBufferPool and is released back to it
     * when removed.
     */
    private var decodeFrameQueue = ConcurrentLinkedQueue<ByteBuffer>()

    private var renderThread: Thread? = null
    /**
     * Start of the current one-second sampling window, and the number of frames the render thread
     * polled within it; together they set renderSleepMills.
     */
    private var lastSamplingRenderTime = 0L
    private var renderFrameCountPerSecond = 0

    private var frameRate = 0
    /**
     * Pause the render loop takes on each pass; recomputed once per second and 0 until the first
     * sample.
     */
    private var renderSleepMills = 0L
    private var lastRenderTime = 0L

    private var url = ""

    private val frameBufferPool = DirectFrameBufferPool(3)

    override fun init(call: MethodCall?, result: MethodChannel.Result?) {
        // Relies on Status declaration order: any state at or after Init answers -1 instead of
        // initialising again.
        if (status.ordinal >= Status.Init.ordinal) {
            Log.i(TAG, "error:already init(" + this.status + ")")
            result?.success(-1)
            return
        }
        Log.i(TAG, "init.player view type=$playerViewType")
        status = Status.Init
        result?.success(0)
    }

    override fun startTask(call: MethodCall?, result: MethodChannel.Result?) {
        if (status.ordinal >= Status.Start.ordinal) {
            Log.i(TAG, "error:already startTask(" + this.status + ")")
            result!!.success(-1)
            return
        }

        // url, w and h are required, and a missing one throws here; a missing frameRate becomes 0,
        // which disables the render throttle.
        url = call?.argument<String>("url")!!
        val videoW = (call.argument<Any>("w")!! as Number).toInt()
        val videoH = (call.argument<Any>("h")!! as Number).toInt()
        frameRate = call.argument<Int>("frameRate") ?: 0
        val row = call.argument<Int>("row") ?: 1
        val column = call.argument<Int>("column") ?: 1
        cutParam = CutParam(videoW, videoH, row, column, frameRate)

        // cutParam is built before registering with DecoderManager, and the render thread starts
        // before status becomes Start.
        DecoderManager.instance.onNewPlayerInstance(this)

        startRenderThread()
        Log.i(TAG, "startTask url:$url,videoW=$videoW,videoH=$videoH")
        status = Status.Start
        result!!.success(0)
    }

    override fun getUrl() = url

    override fun getMuxId() = muxId

    override fun pauseTask(call: MethodCall?, result: MethodChannel.Result?) {
        paused = call?.argument<Boolean?>("paused")!!
        result?.success(0)
    }

    override fun stopTask(call: MethodCall?, result: MethodChannel.Result?) {
        Log.i(TAG, "stopTask! muxId=$muxId,id=$id, url=$url")
        // Views and the decoder registration go first so no new frames arrive, then stopped ends
        // the render loop, and join waits for the thread's final doJobs.
        NovaVideoPlugin.videoViewEntry.removeAllVideoView(id)
        Log.i(TAG, "stopTask! job size=${jobs.size}")
        DecoderManager.instance.onStopPlayerInstance(this)
        stopped = true

        drainFrameQueue()
        frameBufferPool.clear()

        renderThread?.join()
        Log.i(TAG, "render thread thread was died!")
        result?.success(0)
    }

    override fun onNoActiveRenderCallbacks() {
        drainFrameQueue()
        frameBufferPool.clear()
    }

    override fun onData(buffer: ByteBuffer?, w: Int, h: Int) {
        // The size is recorded even when the frame itself is dropped below.
        cutParam.width = w
        cutParam.height = h

        if (paused || stopped || buffer == null) return
        if (!hasActiveRenderCallbacks()) return

        val frameCopy = frameBufferPool.copyRawFrom(buffer) ?: return
        // Drops the waiting frame before queuing the new one, so with one producer at most one
        // frame waits and rendering always shows the newest.
        val oldFrame = decodeFrameQueue.poll()
        if (null != oldFrame) {
            frameBufferPool.release(oldFrame)
        }
        decodeFrameQueue.offer(frameCopy)
    }

    private fun drainFrameQueue() {
        var frame = decodeFrameQueue.poll()
        while (null != frame) {
            frameBufferPool.release(frame)
            frame = decodeFrameQueue.poll()
        }
    }

    private fun doJobs() {
        if (jobs.size > 0) {
            Log.i(TAG, "do destroy surface job! jobs size =${jobs.size}")
            jobs.forEach {
                it.job?.run()
                it.callback?.run()
            }
            clearJobs()
        }
    }

    private fun startRenderThread() {
        // Minimum gap between rendered frames in ms: frameRate 25 gives 40, and any rate above
        // 1000 gives 0 by integer division.
        val interval = if (frameRate <= 0) 0 else 1000 / frameRate
        // The loop runs until stopped, then doJobs runs once more so surface jobs queued at the
        // end still execute before stopTask's join returns.
        renderThread = Thread {
            while (!stopped) {
                // destroy surface
                doJobs()
                if (renderSleepMills > 0) {
                    // sleep
                    SystemClock.sleep(renderSleepMills)
                }

                // render
                val frame = decodeFrameQueue.poll()
                if (null != frame) {
                    try {
                        // A frame arriving within the interval is skipped, but it is still counted
                        // and released.
                        if (System.currentTimeMillis() - lastRenderTime > interval) {
                            callBacks.forEach {
                                if (it !is BaseVideoView || !it.isRenderStopped()) {
                                    // Each callback gets a duplicate starting at position 0, so
                                    // one callback reading it does not move another's position;
                                    // the pooled buffer is released only after all of them have
                                    // run.
                                    frame.position(0)
                                    it.onData(frame.duplicate())
                                }
                            }
                            lastRenderTime = System.currentTimeMillis()
                        }
                        renderFrameCountPerSecond++
                    } finally {
                        frameBufferPool.release(frame)
                    }
                }

                // 采样
                val sampleUseTime = System.currentTimeMillis()
                if (sampleUseTime - lastSamplingRenderTime > 1000) {
                    // Example: 20 frames polled this second plus 5 still queued gives 25, so the
                    // next sleep is 1000/25 = 40 ms; with none at all it backs off to 300 ms.
                    val remainFrameCount = renderFrameCountPerSecond + decodeFrameQueue.size
                    // 当待渲染帧 > 20 认为无法处理完剩余的帧
                    if (decodeFrameQueue.size > 20) {
                        Log.i(TAG, "渲染性能不足,无法处理剩余的帧,未处理帧数=${decodeFrameQueue.size}")
                        drainFrameQueue()
                    }
                    // 已使用帧数量 + 剩余队列中的帧数量
                    renderSleepMills = if (remainFrameCount == 0) 300L else 1000L / remainFrameCount
                    renderFrameCountPerSecond = 0 // 重置计算
                    lastSamplingRenderTime = sampleUseTime // 重置间隔
                }
            }
            // 销毁Surface
            doJobs()
        }
        // The first sampling window starts before the thread runs, so the first sample covers a
        // full second.
        lastSamplingRenderTime = System.currentTimeMillis() // timer init
        renderThread?.start()
    }
}
