/*
 * Receives the outcome of wake-up detection: a keyword, which may be null, or an error code and
 * message.
 */
package com.ralledor.vwr

interface WakeUpListener {
    /**
     * 成功时调用
     */
    fun onResult(keyword: String? = null)

    /**
     * 错误时调用
     */
    fun onError(code: Int, msg: String)
}
