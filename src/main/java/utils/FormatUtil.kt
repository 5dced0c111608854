/*
 * Checks whether a buffer or array holds exactly one ADTS AAC frame: the first three bytes must
 * match fixed values, and the frame length in the header must equal the whole size.
 */
package utils

import java.nio.ByteBuffer

fun AACByteBuffer(data: ByteBuffer): Boolean {
    // The && short-circuit keeps AACFrameLenMatch away from inputs of 7 bytes or fewer.
    return headIsAAC(data) && AACFrameLenMatch(data)
}

fun AACByteArray(data: ByteArray): Boolean {
    return headIsAAC(data) && AACFrameLenMatch(data)
}

fun headIsAAC(data: ByteArray): Boolean {
    return if (data.size <= 7) {
        false
    } else {
        return data[0] == 255.toByte() && data[1] == 241.toByte() && data[2] == 96.toByte()
    }
}

// The 13-bit frame length is spread over bytes 3..5 of the ADTS header.
fun AACFrameLenMatch(data: ByteArray): Boolean {
    // Takes the last 2 bits of byte 3, all of byte 4 and the top 3 bits of byte 5, so a 300-byte
    // frame reads 00, 00100101, 100.
    val AACFrameLen = binaryCovering(decimalConvert(data[3])).substring(6, 8) +
            binaryCovering(decimalConvert(data[4])) +
            binaryCovering(decimalConvert(data[5])).substring(0, 3)
    return AACFrameLen.toInt(2) == data.size
}

fun headIsAAC(data: ByteBuffer): Boolean {
    return if (data.limit() <= 7) {
        false
    } else {
        return data[0] == 255.toByte() && data[1] == 241.toByte() && data[2] == 96.toByte()
    }
}

// The 13-bit frame length is spread over bytes 3..5 of the ADTS header.
fun AACFrameLenMatch(data: ByteBuffer): Boolean {
    val AACFrameLen = binaryCovering(decimalConvert(data[3])).substring(6, 8) +
            binaryCovering(decimalConvert(data[4])) +
            binaryCovering(decimalConvert(data[5])).substring(0, 3)
    return AACFrameLen.toInt(2) == data.limit()
}

fun decimalConvert(b: Byte): String {
    // Gives the unsigned value with no leading zeros, so 5 gives "101".
    return b.toUByte().toString(2)
}

fun binaryCovering(binary: String): String {
    // Left-pads to 8 digits so substring(6, 8) is valid: "101" becomes "00000101".
    return if (binary.length >= 8) binary
    else {
        var bin = ""
        for (i in 0 until (8 - binary.length)) {
            bin += "0"
        }
        bin + binary
    }
}
