/*
 * Selects the MIME type and Decoder subclass used for a stream.
 */
package com.video.decoder.media_codec

enum class DecoderType {
    H264,
    H265
}
