package com.video.util

import java.nio.ByteBuffer

class YuvUtil {
    companion object {
        const val TAG = "YuvUtil"
        /**
         * yv21 nv21 Y     V,U
         * i420 Y     U,V
         */
        fun swapYV21toI420(nv21Buffer: ByteBuffer?, width: Int, height: Int): ByteBuffer? {
            // Null input yields null rather than an empty buffer.
            if (nv21Buffer == null) {
                return null
            }
            nv21Buffer.apply {
                position(0)
            }

            val remaining = nv21Buffer.remaining()
            val srcByteArray = ByteArray(remaining)
            nv21Buffer.get(srcByteArray)

            val dstByteArray = ByteArray(remaining)

            // Assumes 4:2:0 data. Each chroma plane is a quarter of Y, e.g. 640x480 gives ySize
            // 307200 and uvSize 76800.
            val ySize = width * height
            //假定的u v 数组大小
            val uvSize = ySize / 4
            //朝上拷贝y数组
            System.arraycopy(srcByteArray, 0, dstByteArray, 0, ySize)
            //朝上拷贝u数组
            System.arraycopy(srcByteArray, ySize + uvSize, dstByteArray, ySize, uvSize)
            //朝上拷贝v数组
            System.arraycopy(srcByteArray, ySize, dstByteArray, ySize + uvSize, uvSize)



            return ByteBuffer.wrap(dstByteArray)
        }

        /**
         * nv21 Y V,U (nv12 Y U,V, with uFirst)
         * i420 Y U,V
         */
        @JvmOverloads
        fun swapNV21toI420(nv21Buffer: ByteBuffer?, width: Int, height: Int, uFirst: Boolean = false): ByteBuffer? {

            if (nv21Buffer == null) {
                return null
            }

            nv21Buffer.apply {
                //开始前需要游标归位
                position(0)
            }

            val remaining = nv21Buffer.remaining()
            val srcByteArray = ByteArray(remaining)
            nv21Buffer.get(srcByteArray)

            val dstByteArray = ByteArray(remaining)

            val ySizeTemp = width * height
            // The Y copy is capped at remaining so a short buffer cannot overrun. uvSize still
            // uses the full width*height.
            val ySize = if (ySizeTemp > remaining) remaining else ySizeTemp
            //u v 数组大小
            val uvSize = ySizeTemp / 4
            //y数组朝上拷贝
            System.arraycopy(srcByteArray, 0, dstByteArray, 0, ySize)

            //有的ByteBuffer长度不准确 要求长度小于 nv21Buffer.remaining()
            val nv21UVPair = (ySize / 4)
            for (i in 0 until nv21UVPair) {
                val indexU = ySize + 2 * i + if (uFirst) 0 else 1
                // NV21 stores V then U interleaved after Y. Pair i has V at ySize+2i and U at
                // ySize+2i+1. For 4x2, pair 1 reads V at 10 and U at 11. NV12 stores U first.
                val indexV = ySize + 2 * i + if (uFirst) 1 else 0
                // Stops once a source or destination index reaches remaining, so unfilled chroma
                // stays zero.
                if (ySize + 2 * i + 1 >= remaining) {
                    break
                }
                if (ySize + uvSize + i >= remaining) {
                    break
                }
                dstByteArray[ySize + i] = srcByteArray[indexU]
                dstByteArray[ySize + uvSize + i] = srcByteArray[indexV]
            }



            return ByteBuffer.wrap(dstByteArray)
        }
    }
}
