/*
 * Wraps a Java-WebSocket client for binary traffic. start() checks the URL, builds the client with
 * callbacks that forward data and state to one caller-supplied callback, and connects. send()
 * writes only while the socket is open. close() sets the closed flag first, so the client's own
 * callbacks stay silent afterwards.
 */
package server

import config.AudioPlayerStatus
import java.net.URI
import java.net.URISyntaxException
import java.nio.ByteBuffer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * Receives a WebSocket's binary messages and sends bytes back on it. Each message reaches the
 * callback as a heap buffer (position 0, limit its length) with WEB_SOCKET_OPENED. A URL that is
 * no WebSocket address gives WEB_SOCKET_UNINITIALIZED, a failure WEB_SOCKET_ERROR and a close by
 * the other end WEB_SOCKET_CLOSED, each with an empty buffer. Nothing is reported after close().
 */
class WebSocketDataProvider(private val url: String) {

    private var client: WebSocketClient? = null

    @Volatile
    private var closed = false

    fun start(callback: (ByteBuffer, Int) -> Unit) {
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            null
        }
        if (uri == null || (uri.scheme != "ws" && uri.scheme != "wss") || uri.host == null) {
            callback(ByteBuffer.allocate(0), AudioPlayerStatus.WEB_SOCKET_UNINITIALIZED)
            return
        }
        client = object : WebSocketClient(uri) {
            override fun onOpen(handshakedata: ServerHandshake?) {
            }

            // Text messages are ignored; only binary messages reach the callback.
            override fun onMessage(message: String?) {
            }

            override fun onMessage(bytes: ByteBuffer) {
                if (closed) return
                // Copies the remaining bytes into a new array, so the callback's buffer has its
                // own storage, starts at 0 and has a limit equal to its length.
                val data = ByteArray(bytes.remaining())
                bytes.get(data)
                callback(ByteBuffer.wrap(data), AudioPlayerStatus.WEB_SOCKET_OPENED)
            }

            override fun onClose(code: Int, reason: String?, remote: Boolean) {
                if (!closed) callback(ByteBuffer.allocate(0), AudioPlayerStatus.WEB_SOCKET_CLOSED)
            }

            override fun onError(ex: Exception?) {
                if (!closed) callback(ByteBuffer.allocate(0), AudioPlayerStatus.WEB_SOCKET_ERROR)
            }
        }
        // The client is created and connected inside start(), so send() and close() act only after
        // start() has been called.
        client?.connect()
    }

    /**
     * Sends data as one binary message; dropped while the socket is not open.
     */
    fun send(data: ByteArray) {
        client?.takeIf { it.isOpen }?.send(data)
    }

    fun close() {
        // The flag is set before closing, so the onClose caused by this very call reports nothing.
        closed = true
        client?.close()
    }
}
