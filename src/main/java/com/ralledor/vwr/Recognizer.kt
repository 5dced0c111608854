/*
 * Coordinates a speech recognizer (ASR) and a keyword spotter (KWS) that both keep running over
 * one shared microphone recording, with activeProcessor marking which of them the recognizer is
 * listening to. init starts ASR, KWS and the recorder and ends in WAITING_WAKEUP. A keyword pauses
 * the mic and moves to WAITING_RECOGNITION, startRecognize switches to ASR, and results, errors,
 * cancellation or the timeout lead back to READY, WAITING_WAKEUP or TIMEOUT. The public state is
 * derived, never stored, and each change goes through notifyStateChange, which deduplicates it,
 * drives the timeout and posts it to listeners on the main thread. init must come before the other
 * calls; deinit resets everything and replaces the coroutine scope.
 */
package com.ralledor.vwr

import android.content.Context
import com.ralledor.asr.IntentScore
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The recorder and the KWS manager are built from the Context at construction, while the
 * ASRManager instance is only fetched from it inside init's coroutine.
 */
class Recognizer(private val context: Context) {

    companion object {
        private const val TAG = "Recognizer"
        /**
         * handleKeywordDetected only logs this value, and the Recognizer's own flow does not
         * branch on it.
         */
        fun shouldSkipPlaybackAudio(): Boolean = DeviceCompat.shouldSkipPlaybackAudio()
    }

    /**
     * Only init sets RUNNING, and it does so directly after ASR has started. deinit and deinitAsr
     * set UNINITIALIZED again. The Volatile fields here are written from the caller's thread, IO
     * coroutines and the main thread.
     */
    @Volatile
    private var asrState: AsrState = AsrState.UNINITIALIZED
    /**
     * initKws sets INITIALIZED or UNINITIALIZED, init raises it to RUNNING after starting the
     * manager, and deinit or deinitKws reset it.
     */
    @Volatile
    private var kwsState: KwsState = KwsState.UNINITIALIZED
    /**
     * Internal, so other classes in the module can read and set it. determineCurrentState checks
     * it before isTimeout and isWaitingRecognition, so any value other than NONE hides both flags.
     */
    @Volatile
    internal var activeProcessor: AudioProcessorType = AudioProcessorType.NONE
    /**
     * Set only by handleKeywordDetected. It is cleared when recognition starts, completes, fails,
     * is cancelled or times out, and by deinit.
     */
    @Volatile
    private var isWaitingRecognition = false
    /**
     * Set by the timeout recovery path. startWakeup, startRecognize, handleKeywordDetected and
     * deinit clear it, and that is how the derived state leaves TIMEOUT.
     */
    @Volatile
    private var isTimeout = false
    /**
     * Captured by onAppBackground and compared by onAppForeground, which clears it only after a
     * successful resume or when no resume was needed.
     */
    @Volatile
    private var stateBeforeBackground: RecognizerState? = null
    /**
     * Set by pauseAsr, which onIntentResult also calls. switchToAsr, stopRecognize and deinit
     * reset it. Both app lifecycle handlers skip the timeout when it is set.
     */
    @Volatile
    internal var isAsrPaused: Boolean = false
    /**
     * Added to on the caller's thread while state changes from IO coroutines and the timeout go
     * through it.
     */
    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    /**
     * Filled from the values of setPrompt's map and cleared by deinit. onCompleteResult treats an
     * intent as final only if it appears here.
     */
    private val registeredIntents = mutableSetOf<String>()
    /**
     * A var because deinit cancels it and installs a fresh scope. A cancelled scope would silently
     * refuse every later launch, including listener notifications and init's work.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * RUNNING counts as initialized because init moves ASR straight to RUNNING without passing
     * through INITIALIZED.
     */
    private fun isAsrInitialized(): Boolean {
        return asrState == AsrState.INITIALIZED || asrState == AsrState.RUNNING
    }

    private fun isAsrRunning(): Boolean {
        return asrState == AsrState.RUNNING
    }

    private fun canStartAsr(): Boolean {
        return asrState == AsrState.INITIALIZED
    }

    private fun isKwsInitialized(): Boolean {
        return kwsState == KwsState.INITIALIZED || kwsState == KwsState.RUNNING
    }

    private fun isKwsRunning(): Boolean {
        return kwsState == KwsState.RUNNING
    }

    private fun canStartKws(): Boolean {
        return kwsState == KwsState.INITIALIZED
    }

    /**
     * Read-only views for callers outside the class, derived on each read from the volatile engine
     * states.
     */
    val asrRunning: Boolean
        get() = isAsrRunning()

    val kwsInitialized: Boolean
        get() = isKwsInitialized()

    /**
     * Derived on each call, so it agrees with getCurrentState at that moment and not with the last
     * notified state.
     */
    fun isWakeUpRunning(): Boolean {
        return getCurrentState() == RecognizerState.WAITING_WAKEUP
    }

    fun getCurrentState(): RecognizerState {
        return determineCurrentState()
    }

    /**
     * The state is never stored; it is derived from the engine states, the active processor and
     * the flags, and the branch order sets priority. While initListener is set, either engine is
     * not initialized and init has routed no processor yet, the state is INITIALIZING; once init
     * carries on without KWS, the processor decides. TIMEOUT wins over WAITING_RECOGNITION when
     * both flags are set.
     */
    private fun determineCurrentState(): RecognizerState {
        // Worked trace: after a keyword both engines are RUNNING, the processor is NONE and
        // isWaitingRecognition is true. The INITIALIZING branch fails because both engines count
        // as initialized, so the result is WAITING_RECOGNITION. During init, with ASR RUNNING, KWS
        // still UNINITIALIZED and the processor NONE, the result is INITIALIZING.
        return when {
            asrState == AsrState.UNINITIALIZED && kwsState == KwsState.UNINITIALIZED ->
                RecognizerState.UNINITIALIZED

            initListener != null && activeProcessor == AudioProcessorType.NONE
                    && (!isAsrInitialized() || !isKwsInitialized()) ->
                RecognizerState.INITIALIZING

            activeProcessor == AudioProcessorType.KWS ->
                RecognizerState.WAITING_WAKEUP

            activeProcessor == AudioProcessorType.ASR ->
                RecognizerState.RECOGNIZING

            isAsrInitialized() && isKwsInitialized() && activeProcessor == AudioProcessorType.NONE
                    && isTimeout ->
                RecognizerState.TIMEOUT

            isAsrInitialized() && isKwsInitialized() && activeProcessor == AudioProcessorType.NONE
                    && isWaitingRecognition ->
                RecognizerState.WAITING_RECOGNITION

            isAsrInitialized() && isKwsInitialized() && activeProcessor == AudioProcessorType.NONE ->
                RecognizerState.READY

            else -> RecognizerState.ERROR
        }
    }

    /**
     * Set by pauseMicrophoneForPlayback and cleared when recording resumes. startWakeup and
     * startRecognize refuse with -7 only while it is set and the recorder is not paused.
     */
    @Volatile
    private var isPlaybackProtected: Boolean = false

    /**
     * Written only inside the synchronized notifyStateChange. It is the last state announced,
     * which can differ from the derived state, for example after an announced TIMEOUT while an
     * engine is not initialized.
     */
    private var lastNotifiedState: RecognizerState? = null

    /**
     * A newly added listener gets a catch-up event only when the derived state differs from the
     * last one announced. That event goes through notifyStateChange, so every registered listener
     * receives it, and it also starts or cancels the timeout like any other change.
     */
    fun addStateListener(listener: StateListener) {
        stateListeners.add(listener)
        val current = getCurrentState()
        if (current != lastNotifiedState) {
            notifyStateChange(StateEvent.StateChanged(
                current,
                lastNotifiedState ?: RecognizerState.UNINITIALIZED
            ))
        }
    }

    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    /**
     * Created on first use with the scope at that moment. deinit later points it at the
     * replacement scope.
     */
    private val timeoutManager by lazy { RecognitionTimeoutManager(scope) }

    fun setRecognitionTimeout(seconds: Long) {
        // The second argument is true only while the derived state is RECOGNIZING.
        timeoutManager.setTimeout(seconds, getCurrentState() == RecognizerState.RECOGNIZING)
        FileLogger.d(TAG, "Recognition timeout set to ${timeoutManager.getTimeout()} seconds")
    }

    /**
     * kwsManager and the recorder live as long as this object. asrManager is assigned by init and
     * set back to null by deinit and deinitAsr.
     */
    internal val kwsManager = KwsManager(context)
    private val audioRecorder = AudioRecorder(context)
    internal var asrManager: ASRManager? = null

    /**
     * The permission callback reports through whatever wakeUpListener is set when the recorder
     * calls it. Before init sets one, or after deinit clears it, the event is only logged.
     */
    init {
        FileLogger.init(context)
        audioRecorder.setPermissionCallback(object : AudioRecorder.PermissionCallback {
            override fun onPermissionRequired() {
                FileLogger.w(TAG, "Audio recording permission required")
                // Code -5 is used here for a missing permission and elsewhere for an init
                // exception or a prompt failure, so the code alone does not tell these cases
                // apart.
                wakeUpListener?.onError(
                    -5,
                    "需要录音权限，请在Flutter端请求麦克风权限"
                )
            }

            override fun onPermissionGranted() {
                FileLogger.d(TAG, "Audio recording permission granted")
            }

            override fun onPermissionDenied() {
                FileLogger.e(TAG, "Audio recording permission denied")
                wakeUpListener?.onError(-6, "录音权限被拒绝")
            }
        })
    }

    /**
     * All four callbacks first pass through shouldAcceptAsrCallback. ASR keeps running for the
     * object's whole life, so a result that arrives after the processor has left ASR is dropped
     * rather than delivered.
     */
    private val asrRecognitionCallback = object : ASRManager.RecognitionCallback {
        override fun onASRResult(text: String, asrTime: Long) {
            if (!shouldAcceptAsrCallback("ASR result: $text")) return
            VoiceChainLog.i("ASR_RESULT", "partial/final text=\"$text\" asrTimeMs=$asrTime")
            // Text results only reach the listener and change no state; only the complete result
            // or an error moves the processor.
            recognizeListener?.onResult(text, asrTime)
        }

        override fun onIntentResult(
            text: String,
            intent: String,
            confidence: Double,
            intentTime: Long,
            topIntents: List<IntentScore>
        ) {
            if (!shouldAcceptAsrCallback("intent result: $intent")) return
            VoiceChainLog.i(
                "INTENT",
                "text=\"$text\" intent=$intent confidence=$confidence intentTimeMs=$intentTime"
            )
            // Flattened to (intent, confidence) pairs because the listener API takes pairs rather
            // than IntentScore objects.
            val topIntentPairs = topIntents.map { it.intent to it.confidence }
            commandResultCalled = true
            val recognizeStartTime = System.currentTimeMillis()
            FileLogger.d(TAG, "[TIMING] onIntentResult: START at $recognizeStartTime, intent=$intent, confidence=$confidence")

            val beforeListenerTime = System.currentTimeMillis()
            recognizeListener?.onCommandResult(intent, confidence, intentTime, topIntentPairs)
            val afterListenerTime = System.currentTimeMillis()
            FileLogger.d(TAG, "[TIMING] onIntentResult: recognizeListener.onCommandResult took ${afterListenerTime - beforeListenerTime}ms")

            // Pausing here sets isAsrPaused and cancels the timeout as soon as an intent is known.
            // The processor stays ASR, so the onCompleteResult that follows still passes
            // shouldAcceptAsrCallback.
            pauseAsr()
            FileLogger.d(TAG, "[TIMING] onIntentResult: State switch will be handled by onCompleteResult to avoid race condition")
        }

        override fun onCompleteResult(
            text: String,
            intent: String,
            confidence: Double,
            asrTime: Long,
            intentTime: Long,
            totalTime: Long,
            topIntents: List<IntentScore>
        ) {
            if (!shouldAcceptAsrCallback("complete result: $text")) return
            VoiceChainLog.i(
                "COMPLETE",
                "text=\"$text\" intent=$intent totalMs=$totalTime asrMs=$asrTime processor=$activeProcessor"
            )
            val topIntentPairs = topIntents.map { it.intent to it.confidence }
            val completeStartTime = System.currentTimeMillis()
            FileLogger.d(TAG, "[TIMING] onCompleteResult: START at $completeStartTime, text=$text, intent=$intent, confidence=$confidence, total=${totalTime}ms")

            // An empty intent ends recognition exactly like a registered one. The processor goes
            // to NONE, the ASR stream is flushed and READY is announced, which cancels the
            // timeout.
            if (intent.isEmpty()) {
                FileLogger.d(TAG, "[TIMING] onCompleteResult: Intent recognition disabled (empty intent), treating as normal completion")
                val oldState = getCurrentState()
                activeProcessor = AudioProcessorType.NONE
                isWaitingRecognition = false
                clearAsrAudioCache()
                notifyStateChange(StateEvent.StateChanged(RecognizerState.READY, oldState))
                FileLogger.d(TAG, "[TIMING] onCompleteResult: Recognition completed (intent disabled), switched to READY state")
                return
            }

            FileLogger.d(TAG, "[TIMING] onCompleteResult: registeredIntents=$registeredIntents, intent=$intent")
            // The unknown-intent literal never ends recognition, even if setPrompt registered it.
            // For example, with registeredIntents {OPEN}, the intent OPEN gives READY, while CLOSE
            // falls through to the unknown-intent path below.
            if (intent != "未知意图" && registeredIntents.contains(intent)) {
                val oldState = getCurrentState()
                activeProcessor = AudioProcessorType.NONE
                isWaitingRecognition = false
                clearAsrAudioCache()
                notifyStateChange(StateEvent.StateChanged(RecognizerState.READY, oldState))
                FileLogger.d(TAG, "[TIMING] onCompleteResult: Recognition completed, switched to READY state, waiting for external control")
                return
            }

            FileLogger.d(TAG, "[TIMING] onCompleteResult: Unknown intent detected (intent='$intent', registeredIntents=$registeredIntents), resetting timeout but keeping RECOGNIZING state")
            // The processor stays ASR, so the derived state remains RECOGNIZING and the timeout is
            // restarted for another attempt. No state event is sent for this case.
            timeoutManager.start(true)
            recognizeListener?.onUnknownIntent(text, asrTime, topIntentPairs, intentTime)
        }

        override fun onError(error: String) {
            if (!shouldAcceptAsrCallback("ASR error: $error")) return
            val errorStartTime = System.currentTimeMillis()
            FileLogger.d(TAG, "[TIMING] onError: START at $errorStartTime, error=$error")
            val beforeListenerTime = System.currentTimeMillis()
            recognizeListener?.onError(-3, error)
            val afterListenerTime = System.currentTimeMillis()
            FileLogger.d(TAG, "[TIMING] onError: recognizeListener.onError took ${afterListenerTime - beforeListenerTime}ms")
            // State is read after the listener has run and before anything is reset. The processor
            // goes to NONE and the stream is flushed, then READY is announced.
            val oldState = getCurrentState()
            activeProcessor = AudioProcessorType.NONE
            isWaitingRecognition = false
            clearAsrAudioCache()
            notifyStateChange(StateEvent.StateChanged(RecognizerState.READY, oldState))
            // Sent after the READY change. Because an ErrorOccurred event records the derived
            // state, lastNotifiedState stays READY, and the error is delivered even though the
            // state did not change.
            notifyStateChange(StateEvent.ErrorOccurred(-3, error))
            FileLogger.d(TAG, "[TIMING] onError: Recognition error, switched to READY state, waiting for external control")
        }
    }

    /**
     * Called from the timeout callback inside NonCancellable. Any exception falls back to
     * ensureTimeoutRecoveryState, which rechecks the derived state.
     */
    internal suspend fun performTimeoutRecovery() {
        try {
            val beforeState = getCurrentState()
            val beforeProcessor = activeProcessor
            VoiceChainLog.w(
                "TIMEOUT",
                "performTimeoutRecovery state=$beforeState processor=$beforeProcessor waiting=$isWaitingRecognition"
            )
            val currentState = getCurrentState()
            val currentProcessor = activeProcessor
            FileLogger.d(TAG, "Timeout: Performing recovery - currentState=$currentState, activeProcessor=$currentProcessor")

            val oldStateBeforeRecovery = getCurrentState()
            activeProcessor = AudioProcessorType.NONE
            clearAsrAudioCache()
            isWaitingRecognition = false
            // The processor must be NONE and isTimeout true before the announcement, or the
            // derived state would still read RECOGNIZING. Announcing TIMEOUT also cancels the
            // timer through notifyStateChange.
            isTimeout = true

            notifyStateChange(StateEvent.StateChanged(RecognizerState.TIMEOUT, oldStateBeforeRecovery))
            VoiceChainLog.i("TIMEOUT", "switched to TIMEOUT, waiting for upper layer")
            FileLogger.d(TAG, "Timeout: Switched to TIMEOUT state, waiting for upper layer handling")
        } catch (e: Exception) {
            FileLogger.e(TAG, "Exception in performTimeoutRecovery", e)
            ensureTimeoutRecoveryState()
        }
    }

    /**
     * Runs only after performTimeoutRecovery threw. RECOGNIZING is converted to TIMEOUT as in the
     * normal path, TIMEOUT is left alone, and the branch below handles any remaining state.
     */
    private fun ensureTimeoutRecoveryState() {
        try {
            val currentState = getCurrentState()
            val currentProcessor = activeProcessor

            when {
                currentState == RecognizerState.RECOGNIZING -> {
                    FileLogger.d(TAG, "ensureTimeoutRecoveryState: Switching from RECOGNIZING to TIMEOUT")
                    activeProcessor = AudioProcessorType.NONE
                    clearAsrAudioCache()
                    isWaitingRecognition = false
                    isTimeout = true
                    notifyStateChange(StateEvent.StateChanged(RecognizerState.TIMEOUT, currentState))
                }
                currentState == RecognizerState.TIMEOUT -> {
                    FileLogger.d(TAG, "ensureTimeoutRecoveryState: Already in TIMEOUT state, no action needed")
                }
                // This branch is reached by INITIALIZING, UNINITIALIZED or ERROR. It only
                // re-announces a state chosen from the processor and changes no field, so the
                // derived state stays as it was.
                currentState != RecognizerState.READY && currentState != RecognizerState.WAITING_WAKEUP
                        && currentState != RecognizerState.WAITING_RECOGNITION && currentState != RecognizerState.TIMEOUT -> {
                    if (currentProcessor == AudioProcessorType.KWS) {
                        FileLogger.d(TAG, "ensureTimeoutRecoveryState: Fixing state to WAITING_WAKEUP")
                        notifyStateChange(StateEvent.StateChanged(RecognizerState.WAITING_WAKEUP, currentState))
                    } else if (currentProcessor == AudioProcessorType.ASR) {
                        FileLogger.d(TAG, "ensureTimeoutRecoveryState: Fixing state to TIMEOUT")
                        notifyStateChange(StateEvent.StateChanged(RecognizerState.TIMEOUT, currentState))
                    } else {
                        FileLogger.d(TAG, "ensureTimeoutRecoveryState: Fixing state to READY")
                        notifyStateChange(StateEvent.StateChanged(RecognizerState.READY, currentState))
                    }
                }
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "ensureTimeoutRecoveryState: Failed to ensure recovery state", e)
        }
    }

    /**
     * Returns the last announced state and falls back to the freshly derived one when nothing has
     * been announced yet.
     */
    private fun previousState(): RecognizerState = lastNotifiedState ?: determineCurrentState()

    private var commandResultCalled = false

    /**
     * A call while already in ASR returns before anything is flushed or reset, so an existing
     * pause and the buffered stream survive a repeated start.
     */
    private fun switchToAsr() {
        val startTime = System.currentTimeMillis()
        if (activeProcessor == AudioProcessorType.ASR) {
            FileLogger.d(TAG, "[TIMING] switchToAsr: Already in ASR mode at $startTime")
            return
        }
        val oldState = getCurrentState()

        val beforeSwitchTime = System.currentTimeMillis()
        VoiceChainLog.i(
            "ROUTE",
            "switchToAsr oldState=$oldState processor=$activeProcessor paused=$isAsrPaused"
        )
        // The flush comes before the processor becomes ASR, so audio buffered while waiting or
        // spotting is not decoded as part of the new utterance.
        clearAsrAudioCache()
        activeProcessor = AudioProcessorType.ASR
        isAsrPaused = false
        commandResultCalled = false
        val afterSwitchTime = System.currentTimeMillis()
        FileLogger.d(TAG, "[TIMING] switchToAsr: Started at $startTime, switch operation took ${afterSwitchTime - beforeSwitchTime}ms")

        val beforeNotifyTime = System.currentTimeMillis()
        // Announcing RECOGNIZING is what starts the recognition timeout, through
        // notifyStateChange.
        notifyStateChange(StateEvent.StateChanged(RecognizerState.RECOGNIZING, oldState))
        val afterNotifyTime = System.currentTimeMillis()
        val newState = getCurrentState()
        VoiceChainLog.i("ROUTE", "switchToAsr done state=$newState processor=$activeProcessor")
        FileLogger.d(
            TAG,
            "[TIMING] switchToAsr: Completed at $afterNotifyTime, total time=${afterNotifyTime - startTime}ms (switch=${afterSwitchTime - beforeSwitchTime}ms, notify=${afterNotifyTime - beforeNotifyTime}ms)"
        )
    }

    /**
     * Like switchToAsr, a repeated call returns without flushing or notifying. isAsrPaused is left
     * as it is; only the next switchToAsr clears it.
     */
    private fun switchToKws() {
        val startTime = System.currentTimeMillis()
        if (activeProcessor == AudioProcessorType.KWS) {
            FileLogger.d(TAG, "[TIMING] switchToKws: Already in KWS mode at $startTime")
            return
        }
        val oldState = getCurrentState()

        val beforeSwitchTime = System.currentTimeMillis()
        VoiceChainLog.i(
            "ROUTE",
            "switchToKws oldState=$oldState processor=$activeProcessor paused=$isAsrPaused"
        )
        activeProcessor = AudioProcessorType.KWS
        // The processor becomes KWS before the flush, so shouldAcceptAsrCallback already rejects
        // ASR results that race with it. The announced WAITING_WAKEUP cancels the timeout.
        clearAsrAudioCache()
        val afterSwitchTime = System.currentTimeMillis()
        FileLogger.d(TAG, "[TIMING] switchToKws: Started at $startTime, switch operation took ${afterSwitchTime - beforeSwitchTime}ms")

        val beforeNotifyTime = System.currentTimeMillis()
        notifyStateChange(StateEvent.StateChanged(RecognizerState.WAITING_WAKEUP, oldState))
        val afterNotifyTime = System.currentTimeMillis()
        val newState = getCurrentState()
        VoiceChainLog.i("ROUTE", "switchToKws done state=$newState processor=$activeProcessor")
        FileLogger.d(
            TAG,
            "[TIMING] switchToKws: Completed at $afterNotifyTime, total time=${afterNotifyTime - startTime}ms (switch=${afterSwitchTime - beforeSwitchTime}ms, notify=${afterNotifyTime - beforeNotifyTime}ms)"
        )
    }

    /**
     * Notifications are deduplicated against lastNotifiedState, so a StateChanged to the state
     * already announced is dropped along with its timeout side effects. An ErrorOccurred event has
     * no state of its own: it always reaches the listeners, leaves the timeout alone and records
     * the derived current state. Synchronized, so the check and the record of lastNotifiedState
     * are one step whatever thread announces.
     */
    @Synchronized
    private fun notifyStateChange(event: StateEvent) {
        val notifyStartTime = System.currentTimeMillis()
        // A StateChanged event carries its own target, which may differ from the derived state.
        // Any other event uses the derived state at this moment, so an error sent after a reset
        // records that reset state.
        val newState = when (event) {
            is StateEvent.StateChanged -> event.newState
            else -> getCurrentState()
        }
        FileLogger.d(
            TAG,
            "[TIMING] notifyStateChange: START at $notifyStartTime, event=$event, newState=$newState, lastNotifiedState=$lastNotifiedState, asrState=$asrState, kwsState=$kwsState, activeProcessor=$activeProcessor"
        )

        if (newState == lastNotifiedState && event is StateEvent.StateChanged) {
            FileLogger.d(TAG, "[TIMING] notifyStateChange: State unchanged ($newState), skipping notification at $notifyStartTime")
            return
        }
        // The previous value is only logged. Listeners receive the event itself, whose own
        // oldState comes from the caller.
        val previousState = lastNotifiedState ?: RecognizerState.UNINITIALIZED
        lastNotifiedState = newState

        val beforeTimeoutTime = System.currentTimeMillis()
        FileLogger.d(TAG, "[TIMING] notifyStateChange: Notifying listeners with state change: $previousState -> $newState at $beforeTimeoutTime")

        // The timer follows announcements rather than the processor. Every announced state other
        // than RECOGNIZING cancels it, and ErrorOccurred leaves it running or stopped as it was.
        when {
            event !is StateEvent.StateChanged -> {}
            newState == RecognizerState.RECOGNIZING -> timeoutManager.start()
            else -> timeoutManager.cancel()
        }
        val afterTimeoutTime = System.currentTimeMillis()
        FileLogger.d(TAG, "[TIMING] notifyStateChange: Timeout management took ${afterTimeoutTime - beforeTimeoutTime}ms")

        val listenerCount = stateListeners.size
        FileLogger.d(TAG, "[TIMING] notifyStateChange: About to notify $listenerCount listeners")

        // Each listener gets its own coroutine on the main thread, and this method returns without
        // waiting for them. The try covers only the launch; onStateChanged runs later inside the
        // coroutine, outside this catch.
        stateListeners.forEachIndexed { index, listener ->
            try {
                val beforeListenerTime = System.currentTimeMillis()
                scope.launch(Dispatchers.Main) {
                    FileLogger.d(TAG, "[TIMING] notifyStateChange: Listener[$index] dispatched after ${System.currentTimeMillis() - notifyStartTime}ms")
                    listener.onStateChanged(event)
                }
                val afterListenerTime = System.currentTimeMillis()
                FileLogger.d(TAG, "[TIMING] notifyStateChange: Listener[$index] coroutine launched, launch took ${afterListenerTime - beforeListenerTime}ms")
            } catch (e: Exception) {
                FileLogger.e(TAG, "[TIMING] notifyStateChange: Error notifying state listener[$index]", e)
            }
        }
        val notifyEndTime = System.currentTimeMillis()
        FileLogger.d(TAG, "[TIMING] notifyStateChange: Completed listener notifications at $notifyEndTime, total notify time=${notifyEndTime - notifyStartTime}ms")
    }

    /**
     * The recorder is paused for every state, but the timeout is cancelled only while recognition
     * is active and not paused, so a background period does not count against the user.
     */
    fun onAppBackground() {
        FileLogger.d(TAG, "onAppBackground: App moved to background, currentState=${getCurrentState()}")
        stateBeforeBackground = getCurrentState()
        audioRecorder.pauseRecording()
        val currentState = getCurrentState()
        // The derived state is read again after the recorder has paused, and that reading decides
        // whether to cancel.
        if (currentState == RecognizerState.RECOGNIZING && !isAsrPaused) {
            timeoutManager.cancel()
            FileLogger.d(TAG, "onAppBackground: Recognition timeout cancelled due to background")
        }
        FileLogger.d(TAG, "onAppBackground: Audio recording paused, stateBeforeBackground=$stateBeforeBackground")
    }

    fun onAppForeground() {
        val savedState = stateBeforeBackground
        val currentState = getCurrentState()
        FileLogger.d(TAG, "onAppForeground: App moved to foreground, stateBeforeBackground=$savedState, currentState=$currentState")
        // A failed resume reports -7 as an error event and returns before the timeout is
        // rescheduled and before stateBeforeBackground is cleared.
        if (audioRecorder.isPaused) {
            if (!audioRecorder.resumeRecording()) {
                FileLogger.e(TAG, "onAppForeground: Failed to resume audio recording")
                notifyStateChange(StateEvent.ErrorOccurred(-7, "恢复录音失败"))
                return
            }
            FileLogger.d(TAG, "onAppForeground: Audio recording resumed successfully")
        } else {
            FileLogger.d(TAG, "onAppForeground: Audio recording was not paused, no need to resume")
        }
        // The timer restarts only if recognition was active both before and after the background
        // period and is not paused. A state change made meanwhile, such as ASR completing,
        // suppresses the restart.
        if (stateBeforeBackground == RecognizerState.RECOGNIZING
            && getCurrentState() == RecognizerState.RECOGNIZING
            && !isAsrPaused) {
            timeoutManager.start()
            FileLogger.d(TAG, "onAppForeground: Recognition timeout rescheduled")
        }
        stateBeforeBackground = null
    }

    /**
     * These listeners are replaced by init, startWakeup and startRecognize, cleared individually
     * by stopWakeup and stopRecognize, and all cleared by deinit.
     */
    private var initListener: InitListener? = null
    private var wakeUpListener: WakeUpListener? = null
    private var recognizeListener: RecognizeListener? = null
    private var defaultRecognizeListener: RecognizeListener? = null

    /**
     * Returns at once and finishes on an IO coroutine. The InitListener is always called back on
     * the main thread, with onResult or with onError codes -1, -4, -5 or -7.
     */
    fun init(
        wakeupModelPath: String,
        semanticModelPath: String,
        listener: InitListener,
        wakeUpListener: WakeUpListener? = null,
        recognizeListener: RecognizeListener? = null
    ) {
        DeviceCompat.logDeviceInfo()
        // A repeated init reports success without replacing listeners, paths or the timeout
        // callback. Once either engine is initialized, the first call's settings remain until
        // deinit.
        if (isAsrInitialized() || isKwsInitialized()) {
            FileLogger.w(TAG, "Recognizer already initialized, ignoring duplicate init call")
            scope.launch(Dispatchers.Main) {
                listener.onResult()
            }
            return
        }
        // The callback acts only when the derived state is RECOGNIZING and the processor is ASR. A
        // timer firing after completion or cancellation is logged and ignored.
        timeoutManager.setTimeoutCallback(object : RecognitionTimeoutManager.TimeoutCallback {
            override suspend fun onTimeout(skipExceptionRecovery: Boolean) {
                val currentState = getCurrentState()
                if (currentState == RecognizerState.RECOGNIZING
                    && activeProcessor == AudioProcessorType.ASR) {
                    FileLogger.w(TAG, "ASR timeout after ${timeoutManager.getTimeout()} seconds, switching to TIMEOUT")
                    // NonCancellable lets the recovery and its notification finish even if the
                    // timer coroutine is cancelled while they run.
                    withContext(NonCancellable) {
                        performTimeoutRecovery()
                    }
                } else {
                    FileLogger.d(TAG, "Recognition timeout ignored, currentState=$currentState, activeProcessor=$activeProcessor")
                }
            }
        })
        FileLogger.d("Recognizer", "Initializing Recognizer")
        // Blank paths become null. A null model directory skips the file checks below and passes
        // null paths to initKws, which then remembers the model directory as kws_model under the
        // app's files directory.
        val modelDir = wakeupModelPath.takeIf { it.isNotBlank() }
        val asrModelPath = semanticModelPath.takeIf { it.isNotBlank() }
        var keywordsPath: String? = null
        var configPath: String? = null
        // Both files must exist before any engine is touched. A missing file reports -4 and
        // returns with nothing started and initListener still unset.
        if (modelDir != null) {
            val configFile = File(modelDir, "config.ini")
            val keywordsFile = File(modelDir, "keywords.txt")
            if (!configFile.exists()) {
                val errorMessage = "KWS初始化失败：config.ini 不存在 -> ${configFile.absolutePath}"
                FileLogger.e(TAG, errorMessage)
                scope.launch(Dispatchers.Main) {
                    listener.onError(-4, "KWS初始化失败：config.ini 不存在")
                }
                return
            }
            if (!keywordsFile.exists()) {
                val errorMessage = "KWS初始化失败：keywords.txt 不存在 -> ${keywordsFile.absolutePath}"
                FileLogger.e(TAG, errorMessage)
                scope.launch(Dispatchers.Main) {
                    listener.onError(-4, "KWS初始化失败：keywords.txt 不存在")
                }
                return
            }
            configPath = configFile.absolutePath
            keywordsPath = keywordsFile.absolutePath
        }
        // The wake-up listener is replaced even by a null argument. The recognize listener is only
        // replaced when one is given.
        this.wakeUpListener = wakeUpListener
        FileLogger.i(TAG, "init: wakeUpListener=${if (wakeUpListener != null) "not null" else "null"}")
        if (recognizeListener != null) {
            this.recognizeListener = recognizeListener
            this.defaultRecognizeListener = recognizeListener
        }
        // Setting initListener before the coroutine starts is what lets determineCurrentState
        // report INITIALIZING once ASR is RUNNING but before a processor is chosen.
        initListener = listener
        scope.launch {
            try {
                asrManager = ASRManager.getInstance(context)
                // ASR must succeed. A failure reports -1 and stops, without trying KWS or starting
                // recording.
                val asrSuccess = asrManager?.initialize(true, asrModelPath) ?: false
                if (!asrSuccess) {
                    withContext(Dispatchers.Main) {
                        listener.onError(-1, "ASR初始化失败")
                    }
                    return@launch
                }
                FileLogger.i(TAG, "ASR initialized successfully")
                val manager = asrManager!!
                // ASR recognition starts here once and keeps running until deinit or deinitAsr.
                // Moving between states only flushes its stream and changes the processor.
                manager.startRecognition(asrRecognitionCallback, true, 0.7)
                manager.flushStreamingState()
                asrState = AsrState.RUNNING
                FileLogger.i(TAG, "ASR recognition started and running continuously")
                FileLogger.i(TAG, "Auto-initializing KWS with modelDir=$modelDir, keywordsPath=$keywordsPath, configPath=$configPath...")
                // A KWS failure is not fatal: init goes on with ASR alone, and KWS stays
                // UNINITIALIZED.
                val kwsSuccess = initKws(modelDir, keywordsPath, configPath)
                if (kwsSuccess) {
                    kwsManager.start()
                    kwsState = KwsState.RUNNING
                    FileLogger.i(TAG, "KWS auto-initialized and started, running continuously")
                } else {
                    FileLogger.w(TAG, "KWS auto-initialization failed, but ASR is ready")
                }
                // The audio callback captures the listeners passed to this call, not the fields,
                // so listeners set later through startWakeup or startRecognize are not the ones it
                // holds.
                audioRecorder.setAudioDataCallback(RecognizerAudioCallback(this@Recognizer, wakeUpListener, recognizeListener))
                if (audioRecorder.startRecording()) {
                    FileLogger.i(TAG, "Continuous audio recording started.")
                    // The processor becomes KWS only after recording has started, even when KWS
                    // failed to initialize. The WAITING_WAKEUP event is sent before the
                    // InitListener's onResult.
                    activeProcessor = AudioProcessorType.KWS
                    notifyStateChange(StateEvent.StateChanged(RecognizerState.WAITING_WAKEUP, RecognizerState.INITIALIZING))
                    withContext(Dispatchers.Main) {
                        listener.onResult()
                    }
                } else {
                    FileLogger.e(TAG, "Failed to start continuous audio recording.")
                    withContext(Dispatchers.Main) {
                        listener.onError(-7, "启动录音失败")
                    }
                }
            } catch (e: Exception) {
                // Any exception is reported twice: as an error event to state listeners and as -5
                // to the InitListener. Engine states set before the failure are left in place.
                FileLogger.e(TAG, "Failed to initialize recognizer", e)
                notifyStateChange(StateEvent.ErrorOccurred(-5, "初始化异常: ${e.message}"))
                withContext(Dispatchers.Main) {
                    listener.onError(-5, "初始化异常: ${e.message}")
                }
            }
        }
    }

    /**
     * Runs on an IO coroutine and always answers the PromptListener on the main thread. It
     * requires initialized ASR, answering -1 otherwise, and rejects an empty map with -4.
     */
    fun setPrompt(prompts: Map<String, String>, listener: PromptListener) {
        FileLogger.d("Recognizer", "setPrompt: prompts=$prompts")
        scope.launch {
            try {
                if (isAsrInitialized() && asrManager != null) {
                    if (prompts.isEmpty()) {
                        withContext(Dispatchers.Main) {
                            listener.onError(-4, "提示词为空")
                        }
                        return@launch
                    }
                    // Every value is registered as a final intent before the duplicate check, so
                    // an intent whose key is skipped below still ends recognition in
                    // onCompleteResult.
                    prompts.values.forEach { intent ->
                        registeredIntents.add(intent)
                    }
                    val existingPrompts = mutableListOf<Pair<String, String>>()
                    val newPrompts = mutableMapOf<String, String>()
                    // Keys are prompt texts and values are intents. A key already known to ASR is
                    // never overwritten: with the same intent it is reported as existing, and with
                    // a different one the existing intent is reported.
                    for ((text, intent) in prompts) {
                        val existingIntent = asrManager?.getKnowledgeBaseItemByKey(text)
                        if (existingIntent != null) {
                            if (existingIntent == intent) {
                                existingPrompts.add(text to intent)
                                FileLogger.d(TAG, "提示词已存在，跳过: \"$text\" -> $intent")
                            } else {
                                FileLogger.w(TAG, "提示词 key 已存在但意图不同，跳过: \"$text\" -> 现有意图: $existingIntent, 新意图: $intent")
                                existingPrompts.add(text to existingIntent)
                            }
                        } else {
                            newPrompts[text] = intent
                        }
                    }
                    // When every key already exists, nothing is sent to ASR and the report lists
                    // the (text, intent) pairs that are in effect.
                    if (newPrompts.isEmpty()) {
                        FileLogger.i(TAG, "所有提示词已存在，无需添加")
                        withContext(Dispatchers.Main) {
                            PromptExistingReport(existingPrompts, listener).report()
                        }
                        return@launch
                    }
                    // Only the new keys are added. For example, from {"open the door" -> OPEN,
                    // "close" -> CLOSE} with the first key known, only "close" is sent, though the
                    // result below receives the full input map.
                    val success = asrManager?.addKnowledgeBaseItem(newPrompts) ?: false
                    withContext(Dispatchers.Main) {
                        PromptSetResult(success, prompts, listener).report()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        listener.onError(-1, "ASR未初始化")
                    }
                }
            } catch (e: Exception) {
                FileLogger.e(TAG, "Exception while setting prompts", e)
                withContext(Dispatchers.Main) {
                    listener.onError(-5, e.message ?: "")
                }
            }
        }
    }

    /**
     * Stops the recorder first, then each engine that is not UNINITIALIZED, then clears flags,
     * listeners and intents. Registered state listeners and lastNotifiedState are kept, and no
     * state change is announced.
     */
    fun deinit() {
        FileLogger.d(TAG, "deinit: Starting deinitialization")
        audioRecorder.stopRecording()
        FileLogger.d(TAG, "deinit: Audio recording stopped")
        if (asrState != AsrState.UNINITIALIZED) {
            asrManager?.stopRecognition()
            asrManager?.release()
            asrManager = null
            asrState = AsrState.UNINITIALIZED
            FileLogger.d(TAG, "deinit: ASR stopped and released")
        }
        if (kwsState != KwsState.UNINITIALIZED) {
            kwsManager.stop()
            kwsManager.release()
            kwsState = KwsState.UNINITIALIZED
            FileLogger.d(TAG, "deinit: KWS stopped and released")
        }
        activeProcessor = AudioProcessorType.NONE
        isWaitingRecognition = false
        isTimeout = false
        isAsrPaused = false
        stateBeforeBackground = null
        // The timeout is released before the scope is cancelled, so no pending timer fires into
        // the teardown.
        timeoutManager.release()
        registeredIntents.clear()
        initListener = null
        wakeUpListener = null
        recognizeListener = null
        defaultRecognizeListener = null
        // Cancelling the old scope drops any pending listener notifications and init or prompt
        // work still running. The new scope lets a later init launch again.
        scope.cancel()
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // The timeout manager keeps its timeout value and runs its timers on the new scope.
        timeoutManager.scope = scope
        FileLogger.i(TAG, "Recognizer deinitialized (ASR and KWS stopped)")
    }

    /**
     * When ASR is the active processor, READY is announced before the engine stops. The processor
     * is not switched to KWS, so wake-up has to be restarted explicitly.
     */
    fun deinitAsr() {
        if (asrState != AsrState.UNINITIALIZED) {
            if (activeProcessor == AudioProcessorType.ASR) {
                val oldState = getCurrentState()
                activeProcessor = AudioProcessorType.NONE
                notifyStateChange(StateEvent.StateChanged(RecognizerState.READY, oldState))
            }
            asrManager?.stopRecognition()
            asrManager?.release()
            asrManager = null
            asrState = AsrState.UNINITIALIZED
            FileLogger.i(TAG, "ASR deinitialized")
        }
    }

    /**
     * The stored KWS paths are cleared as well, so setWakeupThreshold stops rewriting the config
     * file until initKws succeeds again.
     */
    fun deinitKws() {
        if (kwsState != KwsState.UNINITIALIZED) {
            if (activeProcessor == AudioProcessorType.KWS) {
                val oldState = getCurrentState()
                activeProcessor = AudioProcessorType.NONE
                notifyStateChange(StateEvent.StateChanged(RecognizerState.READY, oldState))
            }
            kwsManager.stop()
            kwsManager.release()
            kwsState = KwsState.UNINITIALIZED
            kwsModelDir = null
            kwsKeywordsPath = null
            kwsConfigPath = null
            FileLogger.i(TAG, "KWS deinitialized")
        }
    }

    private var kwsModelDir: String? = null
    private var kwsKeywordsPath: String? = null
    private var kwsConfigPath: String? = null
    /**
     * Stored so that initKws can reapply them after a later initialization, as well as being
     * passed to the manager immediately.
     */
    private var wakeupWords: List<String> = emptyList()

    fun setWakeupWords(words: List<String>) {
        wakeupWords = words
        kwsManager.setKeywords(words)
    }

    /**
     * Blank entries are skipped and each word takes one line, with no trailing newline. A list
     * that holds only blanks returns without touching the file. Failures are logged and rethrown.
     */
    @Throws(IOException::class)
    private fun updateKeywordsFile(keywordsPath: String, words: List<String>) {
        try {
            val keywordsFile = File(keywordsPath)
            val parentDir = keywordsFile.parentFile
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs()
            }
            val sb = StringBuilder()
            for (word in words) {
                if (word.isBlank()) continue
                sb.append(word).append("\n")
            }
            if (sb.isEmpty()) {
                FileLogger.w(TAG, "No valid keywords to write, keywords file will be empty")
                return
            }
            // trimEnd drops the final newline, so ["hi", "hello"] becomes "hi\nhello".
            val content = sb.toString().trimEnd()
            keywordsFile.writeText(content)
            FileLogger.d(TAG, "Keywords file updated: $keywordsPath")
            FileLogger.d(TAG, "Keywords content (${words.size} keywords):\n$content")
        } catch (e: Exception) {
            FileLogger.e(TAG, "Failed to update keywords file: $keywordsPath", e)
            throw e
        }
    }

    fun setWakeupThreshold(threshold: Int) {
        // Values outside 0 to 100 are clamped, so 150 becomes 100. The manager receives the
        // integer, and the config file receives it divided by 100.
        val clampedThreshold = threshold.coerceIn(0, 100)
        kwsManager.setWakeupThreshold(clampedThreshold)
        FileLogger.d(TAG, "Wakeup threshold set via KwsManager: $clampedThreshold")
        val configPathValue = kwsConfigPath
        // The config file is rewritten only once KWS is initialized and a config path is known. A
        // threshold set before that is written by initKws after initialization.
        if (isKwsInitialized() && configPathValue != null) {
            FileLogger.i(TAG, "KWS already initialized, updating config file with new threshold...")
            val normalizedThreshold = clampedThreshold.toFloat() / 100.0f
            updateConfigFileThreshold(configPathValue, normalizedThreshold)
        }
    }

    /**
     * Produces the shortest fixed-point form with a float suffix. For example, 0.75 gives
     * "0.750000", then "0.75", then "0.75f"; 1.0 gives "1.000000", then "1.", then "1.0f"; 0.0
     * gives "0.0f".
     */
    private fun formatThresholdValue(threshold: Float): String {
        // The config file expects a '.' decimal separator regardless of device locale
        var formatted = String.format(Locale.US, "%.6f", threshold)
        formatted = formatted.trimEnd('0')
        if (formatted.endsWith(".")) {
            formatted += "0"
        }
        return "${formatted}f"
    }

    /**
     * Replaces the first keywords_threshold assignment inside the [KWS] section, or inserts one at
     * the end of that section. A missing file returns without writing, and other failures are only
     * logged.
     */
    private fun updateConfigFileThreshold(configPath: String, threshold: Float) {
        try {
            val configFile = File(configPath)
            if (!configFile.exists()) {
                FileLogger.w(TAG, "Config file not found: $configPath, cannot update threshold")
                return
            }
            val lines = configFile.readLines().toMutableList()
            var updated = false
            var inKwsSection = false
            for (i in lines.indices) {
                val line = lines[i].trim()
                if (line == "[KWS]") {
                    inKwsSection = true
                } else if (line.startsWith("[") && line.endsWith("]") && line != "[KWS]") {
                    inKwsSection = false
                } else if (inKwsSection && line.startsWith("keywords_threshold")) {
                    val commentIndex = line.indexOf('#')
                    val codePart = if (commentIndex >= 0) {
                        line.substring(0, commentIndex).trim()
                    } else {
                        line.trim()
                    }
                    // A line that starts with the key but has no '=' before any comment is not
                    // treated as an assignment, and the search continues past it.
                    if (codePart.indexOf('=') >= 0) {
                        // A trailing '#' comment is kept after a single space. The line is rebuilt
                        // from its trimmed form, so for example "  keywords_threshold = 0.5 #
                        // tune" becomes "keywords_threshold=0.75f # tune".
                        val commentPart = if (commentIndex >= 0) " " + line.substring(commentIndex) else ""
                        val formattedValue = formatThresholdValue(threshold)
                        lines[i] = "keywords_threshold=$formattedValue$commentPart"
                        FileLogger.d(TAG, "Updated keywords_threshold to: $formattedValue")
                        updated = true
                        break
                    }
                }
            }
            if (!updated) {
                val kwsSectionIndex = lines.indexOfFirst { it.trim() == "[KWS]" }
                if (kwsSectionIndex >= 0) {
                    // The new line goes right before the next section header, or at the end of the
                    // file when [KWS] is the last section. Without a [KWS] section nothing is
                    // added, but the file is still rewritten below.
                    var nextSectionIndex = lines.size
                    for (i in (kwsSectionIndex + 1) until lines.size) {
                        val line = lines[i].trim()
                        if (line.startsWith("[") && line.endsWith("]")) {
                            nextSectionIndex = i
                            break
                        }
                    }
                    val formattedValue = formatThresholdValue(threshold)
                    lines.add(nextSectionIndex, "keywords_threshold=$formattedValue")
                    FileLogger.d(TAG, "Added keywords_threshold: $formattedValue")
                }
            }
            // Lines are joined with "\n" and written back whole, so the file loses any trailing
            // newline and any "\r\n" line endings.
            configFile.writeText(lines.joinToString("\n"))
            FileLogger.d(TAG, "Config file updated with threshold: $threshold")
        } catch (e: Exception) {
            FileLogger.e(TAG, "Failed to update config file threshold", e)
        }
    }

    fun startWakeup(listener: WakeUpListener) {
        // Playback protection blocks only while the recorder is running unpaused. After
        // pauseMicrophoneForPlayback the recorder is paused, so the call goes ahead and resumes it
        // below.
        if (isPlaybackProtected && !audioRecorder.isPaused) {
            FileLogger.w(TAG, "startWakeup blocked: playback protection is active")
            listener.onError(-7, "播放保护中，暂不允许启动唤醒")
            return
        }
        if (!isKwsInitialized()) {
            FileLogger.e(TAG, "KWS not initialized, call init() first")
            listener.onError(-2, "KWS未初始化，请先调用init()初始化")
            return
        }
        // Recording must resume before the switch, or KWS would be made active on a muted
        // microphone. A failed resume reports -7 and leaves the state unchanged.
        if (audioRecorder.isPaused) {
            if (audioRecorder.resumeRecordingAfterPlayback()) {
                FileLogger.d(TAG, "startWakeup: audio recording resumed after playback mute")
            } else {
                FileLogger.e(TAG, "startWakeup: failed to resume audio recording")
                listener.onError(-7, "恢复录音失败，无法启动唤醒")
                return
            }
        }
        isPlaybackProtected = false
        FileLogger.i(TAG, "startWakeup: Setting wakeUpListener and switching to KWS")
        val oldState = getCurrentState()
        VoiceChainLog.i("START_KWS", "startWakeup state=$oldState processor=$activeProcessor")
        wakeUpListener = listener
        // Clearing isTimeout and setting the listener before the switch lets the call leave
        // TIMEOUT. If KWS is already active, switchToKws announces nothing, but the new listener
        // still takes effect.
        isTimeout = false
        switchToKws()
    }

    /**
     * The announced state is derived after the processor is cleared, so it can be READY, TIMEOUT
     * or WAITING_RECOGNITION depending on the flags. Clearing the listener makes
     * startWakeUpInternal refuse to switch back.
     */
    fun stopWakeup() {
        if (activeProcessor != AudioProcessorType.KWS) {
            FileLogger.d(TAG, "stopWakeup: Not in KWS mode, ignoring")
            return
        }
        val oldState = getCurrentState()
        activeProcessor = AudioProcessorType.NONE
        wakeUpListener = null

        FileLogger.i(TAG, "Wakeup stopped (switched to NONE)")
        notifyStateChange(StateEvent.StateChanged(getCurrentState(), oldState))
    }

    /**
     * A new VoiceChainLog epoch is opened before any checks, so even a refused start is logged
     * under its own epoch.
     */
    fun startRecognize(listener: RecognizeListener) {
        VoiceChainLog.newEpoch("start_recognize")
        val currentState = getCurrentState()
        VoiceChainLog.i(
            "START_ASR",
            "state=$currentState processor=$activeProcessor waiting=$isWaitingRecognition timeout=$isTimeout"
        )
        FileLogger.d("Recognizer", "startRecognize: called, asrManager=${asrManager != null}")
        if (isPlaybackProtected && !audioRecorder.isPaused) {
            FileLogger.w(TAG, "startRecognize blocked: playback protection is active")
            listener.onError(-7, "播放保护中，暂不允许启动识别")
            return
        }
        // The listener is stored before ASR is checked, so it replaces the previous one even when
        // this call fails with -1.
        this.recognizeListener = listener
        defaultRecognizeListener = listener
        if (isAsrInitialized() && asrManager != null) {
            // Recording must resume before switching, or ASR would be made active on a muted
            // microphone. A failed resume reports -7, but the listener set above stays in place.
            if (audioRecorder.isPaused) {
                if (audioRecorder.resumeRecordingAfterPlayback()) {
                    FileLogger.d(TAG, "startRecognize: audio recording resumed after playback mute")
                } else {
                    FileLogger.e(TAG, "startRecognize: failed to resume audio recording")
                    listener.onError(-7, "恢复录音失败，无法启动识别")
                    return
                }
            }
            isPlaybackProtected = false
            isWaitingRecognition = false
            isTimeout = false
            FileLogger.d(TAG, "startRecognize: Switching to ASR recognition")
            // If ASR is already active, switchToAsr returns early, so a repeated start only swaps
            // the listener and clears the flags.
            switchToAsr()
        } else {
            FileLogger.e(TAG, "ASR not initialized, cannot start recognition")
            listener.onError(-1, "ASR未初始化，无法启动识别")
        }
    }

    /**
     * Only stores the flag and logs. The recorder and the processor are left unchanged.
     */
    fun setPlaybackProtected(isPlaybackProtected: Boolean) {
        this.isPlaybackProtected = isPlaybackProtected
        val currentProcessor = activeProcessor
        val state = getCurrentState()
        FileLogger.i(
            TAG,
            "setPlaybackProtected: $isPlaybackProtected, activeProcessor=$currentProcessor, currentState=$state"
        )
    }

    fun pauseMicrophoneForPlayback() {
        setPlaybackProtected(true)
        audioRecorder.pauseRecordingForPlayback()
        FileLogger.i(TAG, "pauseMicrophoneForPlayback: mic soft-muted for playback")
    }

    fun resumeMicrophoneAfterPlayback(): Boolean {
        // With the recorder stopped there is nothing to resume, so protection is simply lifted and
        // the call reports success.
        if (!audioRecorder.isRecording) {
            setPlaybackProtected(false)
            return true
        }
        val resumed = if (audioRecorder.isPaused) {
            audioRecorder.resumeRecordingAfterPlayback()
        } else {
            true
        }
        // Protection is lifted only when recording really resumed, so a failed resume keeps
        // startWakeup and startRecognize blocked while the recorder is running.
        if (resumed) {
            setPlaybackProtected(false)
        }
        FileLogger.i(TAG, "resumeMicrophoneAfterPlayback: resumed=$resumed")
        return resumed
    }

    /**
     * Only acts while ASR is the processor. The listener is cleared and the stream flushed, and
     * the derived state, normally READY or TIMEOUT, is announced, which cancels the timeout.
     */
    fun stopRecognize() {
        if (activeProcessor != AudioProcessorType.ASR) {
            val processor = activeProcessor
            val state = getCurrentState()
            VoiceChainLog.d("STOP_ASR", "ignored processor=$processor state=$state")
            FileLogger.d(TAG, "stopRecognize: Not in ASR mode, ignoring")
            return
        }
        VoiceChainLog.i("STOP_ASR", "begin state=${getCurrentState()}")
        val oldState = getCurrentState()
        activeProcessor = AudioProcessorType.NONE
        isAsrPaused = false
        recognizeListener = null
        clearAsrAudioCache()
        FileLogger.i(TAG, "Recognize stopped (switched to NONE)")
        VoiceChainLog.i("STOP_ASR", "done processor=$activeProcessor state=${getCurrentState()}")
        notifyStateChange(StateEvent.StateChanged(getCurrentState(), oldState))
    }

    /**
     * Only the flag and the timer change. The processor stays ASR, so the derived state remains
     * RECOGNIZING and callbacks are still accepted. Returns false only when ASR is not active.
     */
    fun pauseAsr(): Boolean {
        if (activeProcessor != AudioProcessorType.ASR) {
            FileLogger.w(TAG, "pauseAsr: Not in ASR mode, cannot pause")
            return false
        }
        if (isAsrPaused) {
            FileLogger.d(TAG, "pauseAsr: ASR already paused")
            return true
        }
        isAsrPaused = true
        timeoutManager.cancel()
        FileLogger.i(TAG, "ASR paused, audio processing stopped, timeout cancelled")
        return true
    }

    /**
     * Restarts the timeout on resume. Repeated calls return true without restarting it again.
     */
    fun resumeAsr(): Boolean {
        if (activeProcessor != AudioProcessorType.ASR) {
            FileLogger.w(TAG, "resumeAsr: Not in ASR mode, cannot resume")
            return false
        }
        if (!isAsrPaused) {
            FileLogger.d(TAG, "resumeAsr: ASR not paused, no need to resume")
            return true
        }
        isAsrPaused = false
        timeoutManager.start()
        FileLogger.i(TAG, "ASR resumed, audio processing restarted, timeout rescheduled")
        return true
    }

    /**
     * activeProcessor is the only gate, so the paused flag does not block results.
     */
    private fun shouldAcceptAsrCallback(context: String): Boolean {
        if (activeProcessor != AudioProcessorType.ASR) {
            val state = getCurrentState()
            VoiceChainLog.w(
                "STALE_CB",
                "reject callback context=$context state=$state processor=$activeProcessor"
            )
            FileLogger.d(TAG, "Ignoring stale callback while not in ASR mode ($context)")
            return false
        }
        return true
    }

    private fun clearAsrAudioCache() {
        val state = getCurrentState()
        VoiceChainLog.i(
            "FLUSH",
            "clearAsrAudioCache begin state=$state processor=$activeProcessor paused=$isAsrPaused"
        )
        // With no asrManager, as before init or after deinit, the flush does nothing and only the
        // log lines run.
        asrManager?.flushStreamingState()
        VoiceChainLog.i("FLUSH", "clearAsrAudioCache done")
        FileLogger.d(TAG, "clearAsrAudioCache: ASR buffer and VAD state cleared")
    }

    fun clearAsrBuffer() {
        clearAsrAudioCache()
    }

    /**
     * Switches back to KWS only when KWS is initialized and a wake-up listener is set. Without a
     * listener it forces READY unless that is already the derived state.
     */
    private fun startWakeUpInternal() {
        FileLogger.d(TAG, "startWakeUpInternal: Called - isKwsInitialized=${isKwsInitialized()}, " +
                "wakeUpListener=${wakeUpListener != null}")
        if (!isKwsInitialized()) {
            FileLogger.e(TAG, "startWakeUpInternal: KWS not initialized")
            return
        }
        if (wakeUpListener == null) {
            FileLogger.w(TAG, "startWakeUpInternal: wakeUpListener is null, cannot switch to KWS")
            val currentState = getCurrentState()
            if (currentState != RecognizerState.READY) {
                val oldState = currentState
                activeProcessor = AudioProcessorType.NONE
                notifyStateChange(StateEvent.StateChanged(RecognizerState.READY, oldState))
            }
            return
        }
        switchToKws()
        FileLogger.d(TAG, "startWakeUpInternal: Switched to KWS mode")
    }

    fun cancelRecognitionAndRestartWakeup() {
        val currentState = getCurrentState()
        VoiceChainLog.i(
            "CANCEL",
            "cancelRecognition state=$currentState processor=$activeProcessor"
        )
        FileLogger.d(TAG, "cancelRecognitionAndRestartWakeup: called, currentState=${getCurrentState()}")
        // Only an active recognition can be cancelled. Other states, including WAITING_RECOGNITION
        // and TIMEOUT, are ignored.
        if (getCurrentState() != RecognizerState.RECOGNIZING) {
            FileLogger.d(TAG, "cancelRecognitionAndRestartWakeup: not in recognizing state, ignoring")
            return
        }
        timeoutManager.cancel()
        isWaitingRecognition = false
        FileLogger.d(TAG, "cancelRecognitionAndRestartWakeup: timeout cancelled")
        // Returning to wake-up requires both initialized KWS and a wake-up listener. Otherwise the
        // processor goes to NONE, the stream is flushed and READY is announced.
        if (isKwsInitialized() && wakeUpListener != null) {
            switchToKws()
            FileLogger.d(TAG, "cancelRecognitionAndRestartWakeup: Switched to KWS mode")
        } else {
            FileLogger.w(TAG, "cancelRecognitionAndRestartWakeup: Cannot switch to KWS, switching to READY")
            val oldState = getCurrentState()
            activeProcessor = AudioProcessorType.NONE
            clearAsrAudioCache()
            notifyStateChange(StateEvent.StateChanged(RecognizerState.READY, oldState))
        }
    }

    /**
     * Ignores the buffer and only logs a warning.
     */
    @Deprecated("音频数据现在由 AudioRecorder 工具类统一处理")
    fun writeASRAudioData(audioData: ByteBuffer) {
        FileLogger.w(TAG, "writeASRAudioData is deprecated, audio data is now handled by AudioRecorder")
    }

    fun writeWakeUpAudioData(audioData: ByteBuffer) {
        // No-op: audio input is supplied by AudioRecorder
    }

    /**
     * Runs on an IO coroutine launched from the KWS listener. The wake-up listener is notified on
     * the main thread and awaited before any state changes.
     */
    internal suspend fun handleKeywordDetected(keyword: String) {
        VoiceChainLog.newEpoch("wakeup_keyword=$keyword")
        val currentState = getCurrentState()
        val currentProcessor = activeProcessor
        val skipPlayback = shouldSkipPlaybackAudio()
        VoiceChainLog.i(
            "WAKEUP",
            "keyword=$keyword state=$currentState processor=$currentProcessor skipPlayback=$skipPlayback"
        )
        // The flush comes before notifying, so the ASR stream starts empty for the coming
        // recognition.
        clearAsrAudioCache()
        FileLogger.i(TAG, "handleKeywordDetected: keyword=$keyword, skipPlayback=${shouldSkipPlaybackAudio()}")
        val listener = wakeUpListener
        if (listener != null) {
            withContext(Dispatchers.Main) {
                KeywordDetectedNotifier(listener, keyword).run()
            }
        } else {
            FileLogger.e(TAG, "handleKeywordDetected: wakeUpListener is null")
        }
        val oldState = getCurrentState()
        // The processor goes to NONE with isWaitingRecognition set, so the derived state becomes
        // WAITING_RECOGNITION once both engines count as initialized. Recognition waits for
        // startRecognize.
        activeProcessor = AudioProcessorType.NONE
        isWaitingRecognition = true
        isTimeout = false
        // The mic is paused with playback protection on, so startWakeup and startRecognize must
        // resume it before audio flows again.
        pauseMicrophoneForPlayback()
        // WAITING_RECOGNITION is not RECOGNIZING, so this announcement also cancels any running
        // timeout.
        notifyStateChange(StateEvent.StateChanged(RecognizerState.WAITING_RECOGNITION, oldState))
        FileLogger.d(TAG, "handleKeywordDetected: switched to WAITING_RECOGNITION")
    }

    /**
     * Replaces the manager's keyword listener on every call, then initializes from the given
     * paths. Returns true only when initializeWithConfig succeeds and the steps after it do not
     * throw. It does not start KWS; init does that.
     */
    fun initKws(
        modelDir: String?,
        keywordsPath: String?,
        configPath: String?,
        lexiconPath: String? = null
    ): Boolean {
        var initialized = false
        try {
            FileLogger.i(TAG, "Initializing KWS with modelDir=$modelDir, keywordsPath=$keywordsPath, configPath=$configPath")
            FileLogger.i(TAG, "initKws: 当前 wakeUpListener=${if (wakeUpListener != null) "not null" else "null"}")
            kwsManager.setListener(object : KwsManager.KeywordListener {
                override fun onKeywordDetected(keyword: String, jsonResult: String?, timestamp: Long) {
                    FileLogger.i(TAG, "Keyword detected: $keyword (defer handling off native thread)")
                    // Detection is handed to a coroutine on the scope's IO dispatcher, so the
                    // manager's callback returns without waiting for the listener or any state
                    // change.
                    scope.launch {
                        this@Recognizer.handleKeywordDetected(keyword)
                    }
                }

                override fun onError(error: String) {
                    FileLogger.e(TAG, "KWS error: $error")
                    wakeUpListener?.onError(-6, error)
                }

                override fun onStatusChanged(isRunning: Boolean) {
                    FileLogger.d(TAG, "KWS status changed: $isRunning")
                    // Status changes go to the InitListener stored by init and are dropped when
                    // none is set.
                    initListener?.onStatusChanged(isRunning)
                }
            })
            if (wakeupWords.isNotEmpty()) {
                FileLogger.i(TAG, "Found saved wakeup words (${wakeupWords.size} words), will apply after initialization via setKeywords")
                FileLogger.d(TAG, "Wakeup words: $wakeupWords")
            } else {
                FileLogger.d(TAG, "No saved wakeup words, using keywords file as-is: $keywordsPath")
            }
            FileLogger.d(TAG, "Calling initializeWithConfig...")
            val initResult = kwsManager.initializeWithConfig(modelDir, keywordsPath, configPath, lexiconPath)
            if (initResult) {
                kwsState = KwsState.INITIALIZED
                FileLogger.i(TAG, "KWS initialized successfully (will be started in init())")
                // The remembered paths let setWakeupThreshold rewrite the config later. Without a
                // model directory, kws_model under the app's files directory is recorded.
                kwsModelDir = modelDir ?: "${context.filesDir.absolutePath}/kws_model"
                kwsKeywordsPath = keywordsPath
                kwsConfigPath = configPath
                // A threshold set before initialization is read back from the manager as an
                // integer and stored in the file as a fraction, so 80 becomes 0.8f.
                val wakeupThreshold = kwsManager.getWakeupThreshold()
                if (wakeupThreshold != null) {
                    FileLogger.d(TAG, "Wakeup threshold is set ($wakeupThreshold), updating config file after initialization...")
                    val normalizedThreshold = wakeupThreshold.toFloat() / 100.0f
                    // A threshold set before init is written to the config file once the path is
                    // known; without a configPath that is the model directory's config.ini, as KWS
                    // reads it.
                    updateConfigFileThreshold(configPath ?: File(kwsModelDir, "config.ini").absolutePath, normalizedThreshold)
                }
                // Words saved by setWakeupWords before this call are applied only after a
                // successful initialization.
                if (wakeupWords.isNotEmpty()) {
                    FileLogger.i(TAG, "Applying saved wakeup words via setKeywords (${wakeupWords.size} words)...")
                    FileLogger.d(TAG, "Wakeup words being applied: $wakeupWords")
                    kwsManager.setKeywords(wakeupWords)
                    FileLogger.i(TAG, "Wakeup words successfully applied to KWS")
                } else {
                    FileLogger.d(TAG, "No saved wakeup words to apply")
                }
            } else {
                FileLogger.e(TAG, "KWS initialization failed: initializeWithConfig returned false")
                FileLogger.e(TAG, "Please check:")
                FileLogger.e(TAG, "  1. Model files exist or can be copied from assets")
                FileLogger.e(TAG, "  2. Keywords file exists or can be copied from assets")
                FileLogger.e(TAG, "  3. Config file exists or can be copied from assets")
                FileLogger.e(TAG, "  4. Check logcat for detailed error messages")
                // On failure the manager is released and the state reset, so a later init can try
                // again.
                kwsManager.release()
                kwsState = KwsState.UNINITIALIZED
            }
            initialized = initResult
        } catch (e: UnsatisfiedLinkError) {
            FileLogger.e(TAG, "KWS initialization failed: Native library not loaded", e)
            e.printStackTrace()
        } catch (e: Exception) {
            FileLogger.e(TAG, "KWS initialization failed with exception", e)
            e.printStackTrace()
        }
        return initialized
    }

    /**
     * Passes the directory straight to the manager and returns its result, including null,
     * unchanged.
     */
    fun validateKwsModel(modelDir: String): com.ralledor.kws.ModelValidationResult? {
        return kwsManager.validateModelFiles(modelDir)
    }
}
