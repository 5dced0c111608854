/*
 * Callback reporting initialization success or error, plus running-state changes.
 */
package com.ralledor.vwr

interface InitListener {
    fun onResult()
    fun onError(code: Int, msg: String)
    fun onStatusChanged(isRunning: Boolean) {}
}
