/*
 * Records microphone audio as AAC ADTS by pointing a MediaRecorder at the write end of a pipe,
 * reading the read end as a flow of byte chunks and passing each processed chunk to every
 * registered callback. start registers a callback and, when no job is active, builds the pipe,
 * then the recorder that writes into it, then the job that reads from it. stop removes a callback
 * and calls release once none remain.
 */
package recorder

import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import java.io.DataInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import utils.AACByteArray
import utils.BufferParser

object AudioRecorderAAC:IRecorder {

    /**
     * Shared by every read, so each emitted chunk must be copied out before the next read
     * overwrites it.
     */
    private val buffer = ByteArray(1024)

    private var job: Job? = null

    /**
     * The one thread that every recording's callbacks run on.
     */
    private val recorderContext = newSingleThreadContext("recorder-aac")

    private var inputStream: DataInputStream? = null
    private var parcelWrite: ParcelFileDescriptor? = null
    private var mediaRecorder: MediaRecorder? = null

    /**
     * Keyed by signalId, so starting again with the same id replaces its earlier callback. Changed
     * from the caller's thread while the recorder thread goes through it.
     */
    private var invokerMap = ConcurrentHashMap<String, (ByteArray) -> Unit>()

    /**
     * 开始录音
     *
     * @param signalId 唯一id
     * @param receive 音频数据回调
     */
    override fun start(signalId: String, receive: (ByteArray) -> Unit) {
        invokerMap[signalId] = receive
        // A recording already running serves the new callback too.
        if (job?.isActive == true) {
            return
        }
        // The pipe must exist first, because initRecorder hands the write end's descriptor to
        // setOutputFile.
        initPipeline()
        initRecorder()
        job = recorderJob()
    }

    /**
     * 停止录音
     *
     * @param signalId 唯一id
     */
    override fun stop(signalId: String) {
        invokerMap.remove(signalId)
        // For example, after start("a") and start("b"), stop("a") keeps recording for "b"; only
        // stop("b") releases.
        if (invokerMap.isEmpty()) {
            release()
        }
    }

    /**
     * 开始录音
     *
     * @return 启动的job任务
     */
    private fun recorderJob(): Job {
        return CoroutineScope(recorderContext)
            .launch {
                // Chunks are read on the IO dispatcher, kept only when AACByteArray accepts them,
                // and passed through BufferParser.recorderParser before delivery on the recorder
                // thread.
                startRecorder()
                    .flowOn(Dispatchers.IO)
                    .filter { AACByteArray(it) }
                    .map { BufferParser.recorderParser(it) }
                    .collect { data ->
                        invokerMap.forEach {
                            // Each callback gets its own clone, so one callback changing its array
                            // does not affect the others.
                            it.value.invoke(data.clone())
                        }
                    }
            }
    }

    /**
     * 开启录音
     */
    private fun startRecorder(): Flow<ByteArray> {
        // This recording's own recorder and pipe, which a later start replaces in the fields.
        val mediaRecorder = mediaRecorder
        val parcelWrite = parcelWrite
        val inputStream = inputStream
        mediaRecorder?.prepare()
        mediaRecorder?.start()
        return flow {
            try {
                // A read returning -1 emits nothing, and the loop keeps going until the job is
                // cancelled.
                while (currentCoroutineContext().isActive) {
                    val length = inputStream?.read(buffer)
                    if (length!=null && length != -1) {
                        // For a read of 300 bytes, only bytes 0 to 299 are copied; the rest of the
                        // buffer keeps older data.
                        emit(buffer.copyOfRange(0, length))
                    }
                }
            } catch (e: Exception) {
                // 读取失败时结束录音并释放资源
            } finally {
                // These are the locals captured above, so releasing them does not touch a newer
                // recording's recorder or pipe.
                mediaRecorder?.release()
                parcelWrite?.close()
                inputStream?.close()
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * 停止录音
     */
    override fun release() {
        job?.cancel()
        // The fields are released here only when the job reports itself cancelled.
        if (job?.isCancelled == true) {
            mediaRecorder?.release()
            parcelWrite?.close()
            inputStream?.close()
        }
    }

    /**
     * 初始化管道
     */
    private fun initPipeline() {
        try {
            val pipe = ParcelFileDescriptor.createPipe()
            // Index 0 of the pipe is the read end and index 1 is the write end.
            val parcelRead = ParcelFileDescriptor(pipe[0])
            parcelWrite = ParcelFileDescriptor(pipe[1])

            inputStream =
                DataInputStream(ParcelFileDescriptor.AutoCloseInputStream(parcelRead))

        } catch (e: Exception) {
            // On failure, the fields keep whatever values they held before.
            e.printStackTrace()
        }
    }

    /**
     * 初始化录音器
     */
    private fun initRecorder() {
        mediaRecorder = MediaRecorder()
            .apply {
                setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                // Samples at 16 kHz and encodes at 32 kbit/s.
                setAudioSamplingRate(16000)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32000)
                setOutputFile(parcelWrite?.fileDescriptor)
            }
    }
}
