/*
 * Byte helpers that BufferParser uses for length encoding, joining and trimming.
 */
package utils

import java.nio.ByteBuffer

fun numberToByteArray(data: Number, size: Int = 4): ByteArray {
    val byteArray = ByteArray(size)
    for (i in 0 until size) {
        // Little-endian with higher bits dropped: 300 gives 2C 01 00 00.
        byteArray[i] = (data.toLong() shr (i * 8)).toByte()
    }
    return byteArray
}

fun combineByteBuffer(first: ByteBuffer, second: ByteBuffer): ByteBuffer {
    return ByteBuffer.allocate(first.limit() + second.limit()).apply {
        // Copies each backing array from index 0 up to its limit, ignoring position, so both
        // buffers must be array-backed.
        put(first.array(), 0, first.limit())
        put(second.array(), 0, second.limit())
    }
}

fun cutOffByteBuffer(data: ByteBuffer, begin: Int): ByteBuffer {
    return ByteBuffer.allocate(data.limit() - begin).put(data.array(), begin, data.limit() - begin)
}
