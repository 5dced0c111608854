/*
 * Mirrors each log call to logcat and, in the background, to a text file under the app's private
 * files directory. Each public level method checks minLogLevel, optionally writes to logcat, then
 * hands a LogEntry to writeToFile. writeToFile queues the entry and schedules one drain task on a
 * single daemon thread, which formats entries one at a time under this object's monitor. init must
 * run first, because file creation needs the stored context; until then, queued entries find no
 * writer and are dropped. Files are replaced once they grow past the size limit, and older ones
 * are pruned.
 */
package com.ralledor.vwr

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 统一日志工具类
 * 提供与 Android Log 兼容的 API，同时支持同时输出到 logcat 和文件
 * 默认输出到应用私有目录，无需额外权限
 */
object FileLogger {
    private const val DEFAULT_TAG = "FileLogger"
    /**
     * The limit is 10 × 1024 × 1024 = 10,485,760 bytes; a file is rotated only once its length
     * exceeds this.
     */
    private const val MAX_LOG_FILE_SIZE = 10 * 1024 * 1024L
    private const val MAX_LOG_FILES = 5
    private const val LOG_DIR_NAME = "vwr_logs"

    /**
     * This is read on every caller thread. Turning it off stops new entries from being queued, but
     * entries already queued are still written and the writer stays open.
     */
    @Volatile
    var fileLoggingEnabled = true

    @Volatile
    var logcatEnabled = true

    /**
     * Android's level constants rise from VERBOSE to ASSERT, so a call passes when its level is at
     * least this value. For example, WARN drops v, d and i calls.
     */
    @Volatile
    var minLogLevel = android.util.Log.VERBOSE

    /**
     * This stays null until init runs, and while it is null no file can be created. logFile and
     * printWriter are replaced on rotation, clear and release.
     */
    private var context: Context? = null
    private var logFile: File? = null
    private var printWriter: PrintWriter? = null

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private val fileDateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())

    /**
     * Together, the queue, the single writer thread and isWriting mean at most one drain loop runs
     * at a time, while callers never block on file I/O.
     */
    private val logQueue = ConcurrentLinkedQueue<LogEntry>()
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "FileLogger-Writer").apply { isDaemon = true } }
    private val isWriting = AtomicBoolean(false)

    /**
     * 初始化 FileLogger
     *
     * @param context Android Context
     * @param enableFileLogging 是否启用文件日志，为 null 时保持当前设置
     */
    fun init(context: Context, enableFileLogging: Boolean? = null) {
        // Only the application context is kept, so the object does not hold on to the caller's
        // component.
        this.context = context.applicationContext
        enableFileLogging?.let { this.fileLoggingEnabled = it }

        // Each call made with file logging on opens a new timestamped file.
        if (fileLoggingEnabled) {
            createLogFile()
        }

        android.util.Log.i(DEFAULT_TAG, "FileLogger initialized, fileLoggingEnabled=$fileLoggingEnabled")
    }

    /**
     * 启用文件日志
     */
    fun enableFileLogging() {
        fileLoggingEnabled = true
        // A file is created here only if none is open and init has already supplied a context.
        if (logFile == null && context != null) {
            createLogFile()
        }
        android.util.Log.i(DEFAULT_TAG, "File logging enabled")
    }

    /**
     * 禁用文件日志
     */
    fun disableFileLogging() {
        fileLoggingEnabled = false
        android.util.Log.i(DEFAULT_TAG, "File logging disabled")
    }

    /**
     * 创建日志文件
     */
    private fun createLogFile() {
        val ctx = context ?: return

        try {
            val logDir = File(ctx.filesDir, LOG_DIR_NAME)
            if (!logDir.exists()) {
                logDir.mkdirs()
            }

            // Pruning runs before the new file exists, so the count it keeps leaves room for the
            // file about to be added.
            cleanupOldLogFiles(logDir)

            // The name is vwr_ plus the date and time to the second, plus .log. This matches the
            // filters in cleanupOldLogFiles and getLogFiles.
            val fileName = "vwr_${fileDateFormat.format(Date())}.log"
            logFile = File(logDir, fileName)
            // The file is opened in append mode with autoflush, so each println reaches the file
            // before the next entry is taken.
            printWriter = PrintWriter(FileWriter(logFile, true), true)

            android.util.Log.i(DEFAULT_TAG, "Log file created: ${logFile?.absolutePath}")
        } catch (e: Exception) {
            android.util.Log.e(DEFAULT_TAG, "Failed to create log file", e)
        }
    }

    /**
     * 清理旧的日志文件
     */
    private fun cleanupOldLogFiles(logDir: File) {
        try {
            val logFiles = logDir.listFiles { file ->
                file.isFile && file.name.startsWith("vwr_") && file.name.endsWith(".log")
            }?.sortedByDescending { it.lastModified() }

            // This keeps the newest MAX_LOG_FILES − 1 files. For example, with 7 files, drop(4)
            // deletes the 3 oldest, leaving 4 plus the file about to be created, which makes 5.
            if (logFiles != null && logFiles.size >= MAX_LOG_FILES) {
                logFiles.drop(MAX_LOG_FILES - 1).forEach { file ->
                    file.delete()
                    android.util.Log.d(DEFAULT_TAG, "Deleted old log file: ${file.name}")
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(DEFAULT_TAG, "Failed to cleanup old log files", e)
        }
    }

    /**
     * 检查日志文件大小，超过则创建新文件
     */
    private fun checkAndRotateLogFile() {
        val file = logFile ?: return
        // Rotation closes the current writer, then calls createLogFile, which prunes old files and
        // opens a fresh one.
        if (file.length() > MAX_LOG_FILE_SIZE) {
            printWriter?.close()
            createLogFile()
        }
    }

    /**
     * 写入日志到文件
     */
    private fun writeToFile(level: Int, tag: String, msg: String, tr: Throwable? = null) {
        if (!fileLoggingEnabled) return

        // On this first-use path, the file is created on the caller's thread, before the entry is
        // queued.
        if (logFile == null && context != null) {
            createLogFile()
        }

        // The timestamp is taken here, so file lines show when the call happened, not when the
        // writer thread got to it.
        logQueue.offer(LogEntry(System.currentTimeMillis(), level, tag, msg, tr))

        // Only the caller that flips the flag from false to true schedules a drain; other callers
        // just leave their entries in the queue.
        if (isWriting.compareAndSet(false, true)) {
            executor.execute {
                try {
                    while (true) {
                        val entry = logQueue.poll() ?: break
                        writeEntryToFile(entry)
                    }
                } finally {
                    isWriting.set(false)
                    // An entry offered after the last poll returned null, but before the flag was
                    // cleared, would otherwise sit until the next log call. This re-check
                    // schedules one more drain for it.
                    if (logQueue.isNotEmpty() && isWriting.compareAndSet(false, true)) {
                        executor.execute {
                            try {
                                while (true) {
                                    val e = logQueue.poll() ?: break
                                    writeEntryToFile(e)
                                }
                            } finally {
                                isWriting.set(false)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 写入单条日志到文件
     */
    @Synchronized
    private fun writeEntryToFile(entry: LogEntry) {
        try {
            checkAndRotateLogFile()

            val writer = printWriter ?: return
            // These letters match logcat's level letters, and any other level value is shown as
            // "?".
            val levelStr = when (entry.level) {
                android.util.Log.VERBOSE -> "V"
                android.util.Log.DEBUG -> "D"
                android.util.Log.INFO -> "I"
                android.util.Log.WARN -> "W"
                android.util.Log.ERROR -> "E"
                android.util.Log.ASSERT -> "A"
                else -> "?"
            }

            val timestamp = dateFormat.format(Date(entry.timestamp))
            writer.println("$timestamp $levelStr/${entry.tag}: ${entry.message}")

            // The stack trace follows the message line through the same writer.
            entry.throwable?.printStackTrace(writer)
        } catch (e: Exception) {
            android.util.Log.e(DEFAULT_TAG, "Failed to write log to file", e)
        }
    }

    /**
     * 获取日志目录路径
     */
    fun getLogDirectory(): String? = context?.let { File(it.filesDir, LOG_DIR_NAME).absolutePath }

    /**
     * 获取当前日志文件路径
     */
    fun getCurrentLogFilePath(): String? = logFile?.absolutePath

    /**
     * 获取所有日志文件列表
     */
    fun getLogFiles(): List<File> {
        // This returns files newest first, or an empty list before init or when the directory is
        // missing.
        val ctx = context ?: return emptyList()
        val logDir = File(ctx.filesDir, LOG_DIR_NAME)
        return logDir.listFiles { file -> file.isFile && file.name.startsWith("vwr_") && file.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    /**
     * 清除所有日志文件
     */
    @Synchronized
    fun clearAllLogs() {
        printWriter?.close()
        printWriter = null
        logFile = null

        val ctx = context ?: return
        val logDir = File(ctx.filesDir, LOG_DIR_NAME)
        // Every file in the directory is deleted, not only names matching the vwr_ pattern. A new
        // file is then opened if logging is still enabled.
        logDir.listFiles()?.forEach { it.delete() }
        android.util.Log.i(DEFAULT_TAG, "All log files cleared")

        if (fileLoggingEnabled) {
            createLogFile()
        }
    }

    /**
     * 释放资源
     */
    @Throws(InterruptedException::class)
    fun release() {
        // Polls every 10 ms until the writer thread has taken every queued entry.
        while (logQueue.isNotEmpty()) {
            Thread.sleep(10)
        }
        // Waits for an entry the writer thread has taken and is still writing.
        synchronized(this) {
            // After release, later writes find no writer and drop their entries, unless a log call
            // or enableFileLogging recreates the file.
            printWriter?.close()
            printWriter = null
            logFile = null
        }
        android.util.Log.i(DEFAULT_TAG, "FileLogger released")
    }

    // ==================== Android Log 兼容 API ====================

    fun v(tag: String, msg: String) {
        if (android.util.Log.VERBOSE >= minLogLevel) {
            if (logcatEnabled) android.util.Log.v(tag, msg)
            writeToFile(android.util.Log.VERBOSE, tag, msg)
        }
    }

    fun v(tag: String, msg: String, tr: Throwable) {
        if (android.util.Log.VERBOSE >= minLogLevel) {
            if (logcatEnabled) android.util.Log.v(tag, msg, tr)
            writeToFile(android.util.Log.VERBOSE, tag, msg, tr)
        }
    }

    fun d(tag: String, msg: String) {
        if (android.util.Log.DEBUG >= minLogLevel) {
            if (logcatEnabled) android.util.Log.d(tag, msg)
            writeToFile(android.util.Log.DEBUG, tag, msg)
        }
    }

    fun d(tag: String, msg: String, tr: Throwable) {
        if (android.util.Log.DEBUG >= minLogLevel) {
            if (logcatEnabled) android.util.Log.d(tag, msg, tr)
            writeToFile(android.util.Log.DEBUG, tag, msg, tr)
        }
    }

    fun i(tag: String, msg: String) {
        if (android.util.Log.INFO >= minLogLevel) {
            if (logcatEnabled) android.util.Log.i(tag, msg)
            writeToFile(android.util.Log.INFO, tag, msg)
        }
    }

    fun i(tag: String, msg: String, tr: Throwable) {
        if (android.util.Log.INFO >= minLogLevel) {
            if (logcatEnabled) android.util.Log.i(tag, msg, tr)
            writeToFile(android.util.Log.INFO, tag, msg, tr)
        }
    }

    fun w(tag: String, msg: String) {
        if (android.util.Log.WARN >= minLogLevel) {
            if (logcatEnabled) android.util.Log.w(tag, msg)
            writeToFile(android.util.Log.WARN, tag, msg)
        }
    }

    fun w(tag: String, msg: String, tr: Throwable) {
        if (android.util.Log.WARN >= minLogLevel) {
            if (logcatEnabled) android.util.Log.w(tag, msg, tr)
            writeToFile(android.util.Log.WARN, tag, msg, tr)
        }
    }

    fun w(tag: String, tr: Throwable) {
        if (android.util.Log.WARN >= minLogLevel) {
            if (logcatEnabled) android.util.Log.w(tag, tr)
            // An empty message makes the file line end after the colon, and the stack trace
            // follows it.
            writeToFile(android.util.Log.WARN, tag, "", tr)
        }
    }

    fun e(tag: String, msg: String) {
        if (android.util.Log.ERROR >= minLogLevel) {
            if (logcatEnabled) android.util.Log.e(tag, msg)
            writeToFile(android.util.Log.ERROR, tag, msg)
        }
    }

    fun e(tag: String, msg: String, tr: Throwable) {
        if (android.util.Log.ERROR >= minLogLevel) {
            if (logcatEnabled) android.util.Log.e(tag, msg, tr)
            writeToFile(android.util.Log.ERROR, tag, msg, tr)
        }
    }

    fun wtf(tag: String, msg: String) {
        if (android.util.Log.ASSERT >= minLogLevel) {
            if (logcatEnabled) android.util.Log.wtf(tag, msg)
            writeToFile(android.util.Log.ASSERT, tag, msg)
        }
    }

    fun wtf(tag: String, msg: String, tr: Throwable) {
        if (android.util.Log.ASSERT >= minLogLevel) {
            if (logcatEnabled) android.util.Log.wtf(tag, msg, tr)
            writeToFile(android.util.Log.ASSERT, tag, msg, tr)
        }
    }

    fun wtf(tag: String, tr: Throwable) {
        if (android.util.Log.ASSERT >= minLogLevel) {
            if (logcatEnabled) android.util.Log.wtf(tag, tr)
            writeToFile(android.util.Log.ASSERT, tag, "", tr)
        }
    }

    /**
     * Holds everything needed to format one line later on the writer thread; throwable is null for
     * calls without one.
     */
    private data class LogEntry(
        val timestamp: Long,
        val level: Int,
        val tag: String,
        val message: String,
        val throwable: Throwable? = null
    )
}
