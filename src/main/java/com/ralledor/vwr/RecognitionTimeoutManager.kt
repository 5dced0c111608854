package com.ralledor.vwr

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reusable timeout manager running on an injected coroutine scope.
 * Handles timeout scheduling, cancellation, reset, and configuration.
 * 
 * Default timeout: 10 seconds (10000ms)
 * Configurable at runtime via setTimeout()
 */
class RecognitionTimeoutManager(
    internal var scope: CoroutineScope
) {
    companion object {
        private const val TAG = "RecognitionTimeoutManager"
        private const val DEFAULT_TIMEOUT_SECONDS = 10L
        /**
         * setTimeout() raises smaller values to this, so the delay is never zero or negative.
         */
        private const val MIN_TIMEOUT_SECONDS = 1L // Minimum 1 second
    }

    /**
     * Callback interface for timeout events.
     */
    interface TimeoutCallback {
        /**
         * Called when timeout occurs.
         * @param skipExceptionRecovery If true, skip exception recovery when timeout manager stops
         *                              (used for unknown intent scenarios where we explicitly stop timeout)
         */
        suspend fun onTimeout(skipExceptionRecovery: Boolean = false)
    }

    /**
     * getAndSet lets start() and cancel() swap the tracked job atomically across threads. Each
     * call cancels exactly the job it replaced.
     */
    private val timeoutJobRef = AtomicReference<Job?>(null)
    /**
     * Volatile so a value set on one thread is seen by the next start() on another.
     */
    @Volatile
    private var timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS
    internal var callback: TimeoutCallback? = null

    /**
     * Sets the timeout callback.
     * Must be set before using the timeout manager.
     * 
     * @param callback Callback to invoke on timeout
     */
    fun setTimeoutCallback(callback: TimeoutCallback) {
        this.callback = callback
    }

    /**
     * Configures the timeout duration in seconds.
     * Can be called at runtime to update timeout dynamically.
     * If a timer is currently active, it is only restarted when restartIfActive is true;
     * otherwise the caller must explicitly call start() to use the new timeout value.
     * 
     * @param seconds Timeout duration in seconds (must be >= MIN_TIMEOUT_SECONDS)
     * @param restartIfActive If true and timer is active, will restart with new timeout (default: false)
     */
    fun setTimeout(seconds: Long, restartIfActive: Boolean = false) {
        // Example: 0 or -5 becomes 1 second, while 30 stays 30.
        val newTimeout = seconds.coerceAtLeast(MIN_TIMEOUT_SECONDS)
        timeoutSeconds = newTimeout
        FileLogger.d(TAG, "Timeout set to $newTimeout seconds")
        
        // The restart always uses skipExceptionRecovery = false, whatever flag the running timer
        // was started with.
        if (restartIfActive && isActive()) {
            FileLogger.d(TAG, "Timer is active, restarting with new timeout")
            // Restart the timer with new timeout value and default exception recovery setting
            start()
        }
    }

    /**
     * Gets the current timeout duration in seconds.
     * 
     * @return Current timeout duration in seconds
     */
    fun getTimeout(): Long {
        return timeoutSeconds
    }

    /**
     * Starts or resets the timeout timer.
     * Cancels any existing timer and starts a new one with current timeout duration.
     * 
     * @param skipExceptionRecovery If true, skip exception recovery when timer stops
     *                              (used for unknown intent scenarios where we explicitly stop timeout)
     */
    fun start(skipExceptionRecovery: Boolean = false) {
        // Capture timeout value at start (not during execution)
        // This ensures that even if setTimeout() is called during execution,
        // the current execution continues with the old value
        val currentTimeout = timeoutSeconds
        
        val job = scope.launch {
            try {
                FileLogger.d(TAG, "Timer started, will timeout after $currentTimeout seconds")
                // Seconds are converted to milliseconds, so 10 becomes 10000 ms.
                delay(currentTimeout * 1000)
                FileLogger.d(TAG, "Timer fired, calling timeout callback")
                // The callback is read when the timer fires, not when it starts; if it is null,
                // nothing happens. A non-cancellation exception thrown here leads to one more
                // onTimeout call below. A throw from that second call is not caught in this
                // coroutine.
                callback?.onTimeout(skipExceptionRecovery)
            } catch (e: Exception) {
                // Distinguish normal cancellation (timer stopped) from true failures
                // CancellationException is normal cleanup - no recovery needed
                if (e is kotlinx.coroutines.CancellationException) {
                    // Timer was cancelled (e.g., cancel() called) - this is normal, not a failure
                    FileLogger.d(TAG, "Timeout job was cancelled (normal operation), no recovery needed")
                    // CancellationException is an Exception, so it lands here. Returning without
                    // rethrowing ends the cancelled coroutine quietly, including when the
                    // cancellation arrives during onTimeout.
                    return@launch
                }
                
                // True failures (non-CancellationException) - these should trigger recovery
                FileLogger.e(TAG, "Exception in timeout handler", e)
                // Use NonCancellable to ensure callbacks execute even during cancellation
                withContext(NonCancellable) {
                    // True failure: skip exception recovery if explicitly requested (e.g., unknown intent scenario)
                    if (skipExceptionRecovery) {
                        // With the flag set, a failure is only logged and onTimeout is not called
                        // again.
                        FileLogger.d(TAG, "Exception recovery skipped for unknown intent scenario")
                        return@withContext
                    }
                    // Trigger recovery for true failures
                    callback?.let { cb ->
                        cb.onTimeout(skipExceptionRecovery)
                    }
                }
            }
        }
        
        // Cancel previous timer and set new one
        val oldJob = timeoutJobRef.getAndSet(job)
        // Cancelling an old job that already finished has no effect.
        oldJob?.cancel()
        
        FileLogger.d(TAG, "Previous timer cancelled, new timer scheduled")
    }

    /**
     * Cancels the current timeout timer.
     * Prevents timeout from firing.
     */
    fun cancel() {
        // Clearing the reference makes isActive() false right away.
        val oldJob = timeoutJobRef.getAndSet(null)
        oldJob?.cancel()
        FileLogger.d(TAG, "Timer cancelled and cleared")
    }

    /**
     * Checks if a timeout timer is currently active.
     * 
     * @return true if timer is active, false otherwise
     */
    fun isActive(): Boolean {
        val job = timeoutJobRef.get()
        // A timer that already fired stays referenced but is no longer active, so this returns
        // false.
        return job != null && job.isActive
    }

    /**
     * Releases resources and cancels any active timer.
     * Should be called when the manager is no longer needed.
     */
    fun release() {
        // Cancels first so a pending timer cannot fire after release. A later start() still
        // launches a timer, but with no callback it does nothing when it fires.
        cancel()
        callback = null
    }
}
