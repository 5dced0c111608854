/*
 * Logs byte contents as hex, and the calling thread, through Timber, with a null check on the
 * data.
 */
package utils

import java.nio.ByteBuffer

import timber.log.Timber

fun printData(des: String, data: ByteBuffer?) {
    if (data == null) {
        Timber.d("$des print data NULL!!!")
        return
    }

    // The duplicate has its own position, and absolute get from 0 to limit leaves the caller's
    // position alone.
    val bins = data.duplicate()
    val res = mutableListOf<String>()
    for (index in 0 until bins.limit()) {
        // No zero padding, so 0x0A logs as "a".
        res.add(Integer.toHexString(bins.get(index).toInt() and 0xff))
    }
    Timber.d("$des print data len: ${bins.limit()}, data content: $res")
}

fun printData(des: String, data: ByteArray?) {
    if (data == null) {
        Timber.d("$des print data NULL!!!")
        return
    }

    val bins = data.copyOf()
    val res = mutableListOf<String>()
    for (arr in bins) {
        res.add(Integer.toHexString((arr.toInt() and 0xff)))
    }
    Timber.d("$des print data len: ${bins.size}, data content: $res")
}

fun printThread(info: String) {
    Timber.d("$info , Thread [id: ${Thread.currentThread().id}], [name: ${Thread.currentThread().name}]")
}
