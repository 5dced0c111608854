/*
 * Decodes a buffer, handing each decoded byte array to a callback; stop and release end decoding.
 */
package codec

import java.nio.ByteBuffer

interface IAudioDecoder {
    fun decoder(data: ByteBuffer, decode: (ByteArray)->Unit)

    fun stop()

    fun release()
}
