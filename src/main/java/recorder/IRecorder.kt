package recorder

/**
 * Every start should be paired with a stop using the same signalId.
 */
interface IRecorder {

    /**
     * 开始录音
     *
     * @param signalId 唯一id
     * @param receive 音频数据回调
     */
    fun start(signalId: String, receive: (ByteArray) -> Unit)

    /**
     * 停止录音,记得在生命周期进行清理
     *
     * @param signalId 唯一id
     */
    fun stop(signalId: String)

    /**
     * 释放资源
     */
    fun release()
}
