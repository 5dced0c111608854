/*
 * Receives an H.264 or H.265 elementary stream over a WebSocket and queues each binary message as
 * a frame for a decoder to pull through getNextFrame. receiveMessage checks the start code,
 * detects the codec type and reports each change through the constructor callback. A watchdog
 * posted on the main looper after each open restarts the connection through stop(true) if no
 * binary message arrives within five seconds, up to ten times. onClose then starts a new client,
 * stays closed when stopped, or reconnects after one second. Consumers are kept in a concurrent
 * list and matched by muxId or url.
 */
package com.video.decoder.media_codec

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.video.decoder.DecodeFrameConsumer
import com.video.decoder.FrameDataProvider

import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * callback runs inside receiveMessage, under its lock, whenever the detected type differs from the
 * last one, including on the first valid frame after start or a rebuild.
 */
class WebSocketDataProvider constructor(
    muxId: String?,
    url: String,
    private val callback: (DecoderType, WebSocketDataProvider) -> Unit
) : FrameDataProvider(muxId, url) {
    val TAG = "WebSocketDataProvider"
    private var webSocketClient: WebSocketClient? = null
    private var decoder: Decoder? = null
    /**
     * Holds the received buffers themselves, not copies, and is cleared on every stop.
     */
    private val frameQueue: ConcurrentLinkedQueue<ByteBuffer> = ConcurrentLinkedQueue()
    private var consumerList: ConcurrentLinkedQueue<DecodeFrameConsumer> = ConcurrentLinkedQueue()

    private var videoDecoderType: DecoderType? = null
    private var keyFrameCount = 0
    private var findSecondKeyFrame = false

    /**
     * Read by onClose: needRebuild makes it call start() again, stopped makes it leave the socket
     * closed, and rebuildCount caps watchdog restarts at ten.
     */
    internal var needRebuild = false
    internal var rebuildCount = 0
    internal var stopped = false

    /**
     * Set by isValidFrame and read by getFrameDecoderType for the same buffer.
     */
    private var shortStartCode = false

    /**
     * Set by any binary message, checked by the watchdog and cleared by stop.
     */
    private var checkDataReceived = false
    /**
     * The one main-thread handler that posts the watchdog, so that removing it cancels it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The watchdog does nothing once stopped; otherwise it restarts the connection if nothing
     * arrived.
     */
    private val checkDataReceiveRunnable = Runnable {
        val start = System.currentTimeMillis()
        Log.i(
            TAG,
            "webSocketClient after ${System.currentTimeMillis() - start} checkWsData, stopped $stopped checkDataReceived $checkDataReceived url $url"
        )
        if (stopped) {
            return@Runnable
        }
        if (!checkDataReceived) {
            stop(true)
        }
    }

    override fun getNextFrame(): ByteBuffer? {
        return frameQueue.poll()
    }

    override fun getRemainFrameCount(): Int {
        return frameQueue.size
    }

    override fun clear() {
        frameQueue.clear()
    }

    override fun addDecoder(decoder: Decoder) {
        this.decoder = decoder
    }

    override fun getDecoder(): Decoder? {
        return decoder
    }

    override fun addConsumer(consumer: DecodeFrameConsumer) {
        consumerList.add(consumer)
    }

    override fun removeConsumer(consumer: DecodeFrameConsumer) {
        consumerList.remove(consumer)
    }

    override fun getConsumerSize(muxId: String?, url: String): Int {
        // A consumer with a null muxId matches on url and one with a muxId matches only on muxId;
        // for example a consumer (null, "a") counts for url "a" whatever muxId is passed.
        return consumerList.count {
            (it.getMuxId() == null && it.getUrl() == url) ||
                    (it.getMuxId() != null && it.getMuxId() == muxId)
        }
    }

    override fun getConsumerList() = consumerList

    override fun find(newMuxId: String?, newUrl: String): Boolean {
        Log.i(
            TAG, "find: new(muxId:$newMuxId,url:$newUrl) " +
                    "old(muxId:${getMuxId()},url:${getUrl()})"
        )
        // A non-empty matching muxId wins; otherwise the url alone decides, so a different muxId
        // with the same url still matches.
        if (newMuxId != null && newMuxId.isNotEmpty() && newMuxId == getMuxId()) {
            return true
        }
        if (newUrl == getUrl()) {
            return true
        }
        return false
    }

    override fun start() {
        // Cleared before connecting so that a later onClose of the new client reconnects instead
        // of staying closed.
        stopped = false
        if ("" != getUrl()) {
            connectToServer(getUrl())
        } else {
            Log.e(TAG, "视频打开-失败：url为空!")
        }
    }


    override fun stop(rebuild: Boolean) {
        Log.e(TAG, "stop rebuild $rebuild, rebuildCount $rebuildCount,  url ${getUrl()}")
        // Watchdog restarts: while rebuildCount is 0 through 9, needRebuild is set and codec
        // detection is reset; once it reaches 10, needRebuild stays false and onClose, seeing
        // stopped, leaves the socket closed. A plain stop resets the count.
        if (rebuild) {
            if (rebuildCount < 10) {
                needRebuild = true
                rebuildCount++
                videoDecoderType = null
                findSecondKeyFrame = false
                keyFrameCount = 0
                checkDataReceived = false
            } else {
                needRebuild = false
            }
        } else {
            needRebuild = false
            rebuildCount = 0
            checkDataReceived = false
        }
        // Set before close so the resulting onClose sees it.
        stopped = true
        webSocketClient?.close()
        frameQueue.clear()
    }

    private fun connectToServer(url: String) {
        Log.i(TAG, "connectToServer:url=$url")
        val str = url.split("//")
        val arr = str[1].split("/")
        // 使用域名作为origin
        val origin = "http://" + arr[0]
        val headers = HashMap<String, String>()
        headers["Origin"] = origin
        Log.i(TAG, "connectToServer:origin=$origin")
        try {
            val uri = URI(url)
            webSocketClient = object : WebSocketClient(uri, headers) {
                override fun onOpen(serverHandshake: ServerHandshake) {
                    Log.i(TAG, "webSocketClient onOpen,  url $url")
                    checkWsData()
                }

                override fun onMessage(message: String) {
                    Log.i(TAG, "webSocketClient onMessage")
                }

                override fun onMessage(bytes: ByteBuffer) {
                    receiveMessage(bytes)
                }

                override fun onClose(code: Int, reason: String, remote: Boolean) {
                    Log.i(
                        TAG,
                        "webSocketClient onClose" +
                                ", stopped $stopped" +
                                ", needRebuild $needRebuild" +
                                ", rebuildCount $rebuildCount" +
                                ",  url $url"
                    )
                    // needRebuild is checked before stopped because stop(true) sets both.
                    if (needRebuild) {
                        start()
                        return
                    }

                    if (stopped) {
                        return
                    }

                    Log.i(TAG, "webSocketClient onClose:code=$code,reason=$reason,reconnect...")
                    tryReconnect()
                }

                override fun onError(ex: Exception) {
                    Log.i(TAG, "webSocketClient onError,  url $url")
                    ex.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        webSocketClient?.connect()
    }

    internal fun tryReconnect() {
        // Cancels a pending watchdog; the reconnected client's onOpen posts a fresh one.
        mainHandler.removeCallbacks(checkDataReceiveRunnable)
        mainHandler.postDelayed({
            // Runs on the main looper one second later and does nothing if stop was called in the
            // meantime.
            if (stopped) return@postDelayed
            webSocketClient?.let { it ->
                try {
                    it.closeBlocking()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                it.reconnect()
            }
        }, 1000)
    }

    internal fun checkWsData() {
        // Five seconds after open the watchdog calls stop(true) unless a binary message arrived in
        // that time.
        mainHandler.postDelayed(checkDataReceiveRunnable, 5000)
    }

    @Synchronized
    internal fun receiveMessage(bytes: ByteBuffer) {
        checkDataReceived = true
        if (isValidFrame(bytes)) {
            // Must follow isValidFrame on the same buffer because it reads the shortStartCode set
            // there.
            val type = getFrameDecoderType(bytes)
            if (videoDecoderType != type) {
                videoDecoderType = type
                Log.i(TAG, "decoderType=${type.name},  url ${getUrl()}")
                callback(type, this@WebSocketDataProvider)
            }
            frameQueue.offer(bytes)
            Log.i(
                TAG,
                "bytes ${bytes.limit()},frameQueue offer size: ${frameQueue.size}" +
                        ", url ${getUrl()}"
            )
        } else {
            Log.i(TAG, "bytes ${bytes.limit()},frame is invalid, url ${getUrl()}")
        }
        webSocketClient?.let {
            if (it.isOpen) {
                // An empty text message goes back after every binary message while the socket is
                // open.
                it.send("")
            }
        }
    }

    private fun isValidFrame(buffer: ByteBuffer): Boolean {
        // Fewer than 5 bytes is rejected. 00 00 00 01 also needs more than 5 bytes, because the
        // type check reads index 5. 00 00 01 sets shortStartCode, which moves the NAL header
        // from index 4 to index 3. shortStartCode is shared state, so isKeyFrame and
        // getFrameDecoderType must follow this call on the same buffer.
        if (buffer.limit() < 5) {
            return false
        }
        // Reads use absolute indexes, and position is reset to 0 so that consumers read from the
        // start.
        buffer.position(0)
        // Example: a 5-byte buffer 00 00 00 01 xx fails the first test on length and the second on
        // its third byte, so it is rejected.
        val valid = if (buffer.limit() > 5 && buffer.get(0).toInt() == 0 && buffer.get(1).toInt() == 0 && buffer.get(2)
                .toInt() == 0 && buffer.get(3).toInt() == 1
        ) {
            //正常的0001起始码
            shortStartCode = false
            true
        } else if (buffer.get(0).toInt() == 0 && buffer.get(1).toInt() == 0 && buffer.get(2).toInt() == 1) {
            //如果起始是001 就认为这是短的头
            shortStartCode = true
            true
        } else {
            false
        }
        buffer.position(0)
        return valid
    }

    private fun isKeyFrame(buffer: ByteBuffer): Boolean {
        return if (shortStartCode) {
            ((buffer.get(3).toInt() and 0x1f) == 0x07) // 关键帧 有效帧起始为7  short start code的话第3byte
        } else
            (buffer.get(4).toInt()
                and 0x1f) == 0x07 // 关键帧 有效帧起始为7
    }

    private fun getFrameDecoderType(bytes: ByteBuffer): DecoderType {
        // Absolute get leaves position unchanged. H265 is returned when the two header bytes
        // (indexes 3 and 4 for a short start code, 4 and 5 otherwise) match one of the six listed
        // pairs; any other valid frame is taken as H264.
        return if (shortStartCode) {
            if ((bytes[3] == 0x40.toByte() && bytes[4] == 0x01.toByte()) // vps
                || (bytes[3] == 0x42.toByte() && bytes[4] == 0x01.toByte()) // sps
                || (bytes[3] == 0x44.toByte() && bytes[4] == 0x01.toByte()) // pps
                || (bytes[3] == 0x4e.toByte() && bytes[4] == 0x01.toByte()) // sei
                || (bytes[3] == 0x26.toByte() && bytes[4] == 0x01.toByte()) // I
                || (bytes[3] == 0x02.toByte() && bytes[4] == 0x01.toByte()) // P
            ) {
                DecoderType.H265
            } else DecoderType.H264
        } else {
            if ((bytes[4] == 0x40.toByte() && bytes[5] == 0x01.toByte()) // vps
                || (bytes[4] == 0x42.toByte() && bytes[5] == 0x01.toByte()) // sps
                || (bytes[4] == 0x44.toByte() && bytes[5] == 0x01.toByte()) // pps
                || (bytes[4] == 0x4e.toByte() && bytes[5] == 0x01.toByte()) // sei
                || (bytes[4] == 0x26.toByte() && bytes[5] == 0x01.toByte()) // I
                || (bytes[4] == 0x02.toByte() && bytes[5] == 0x01.toByte()) // P
            ) {
                DecoderType.H265
            } else DecoderType.H264
        }
    }

    /**
     * Logs the provider's url, muxId and queue length, then each consumer's url, muxId and
     * instance.
     */
    override fun logStatus() {
        Log.i("logStatus", "\n")
        Log.i("logStatus", "provider:url=${getUrl()}")
        Log.i("logStatus", "provider:muxId=${getMuxId()}")
        Log.i("logStatus", "provider:remain frame count=${getRemainFrameCount()}")
        Log.i("logStatus", "\n")
        Log.i("logStatus", "consumer size:${consumerList.size}")
        consumerList.forEach {
            Log.i("logStatus", "consumer:url=${it.getUrl()}")
            Log.i("logStatus", "consumer:muxId=${it.getMuxId()}")
            Log.i("logStatus", "consumer:instance=$it")
        }
    }
}
