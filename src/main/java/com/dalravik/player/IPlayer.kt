/*
 * Declares three player operations: creating a player, playing a byte array, and stopping.
 */
package com.dalravik.player

interface IPlayer {
    fun createPlayer()
    // 开启播放
    fun startPlay(data: ByteArray)
    // 停止播放
    fun stopPlay()
}
