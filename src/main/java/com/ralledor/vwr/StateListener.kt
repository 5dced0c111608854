package com.ralledor.vwr

/**
 * 状态变化回调接口
 */
interface StateListener {
    /**
     * 状态变化回调
     */
    fun onStateChanged(event: StateEvent)
}
