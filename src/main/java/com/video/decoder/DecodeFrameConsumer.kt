/*
 * Receives decoded I420 frames with their width and height, and reports its muxId and url.
 */
package com.video.decoder

import java.nio.ByteBuffer

interface DecodeFrameConsumer {

    fun onData(buffer: ByteBuffer?, w: Int, h: Int)

    fun getMuxId(): String?

    fun getUrl(): String

}
