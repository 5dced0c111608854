package com.ralledor.vwr

/**
 * Listener interface for handling transcription results
 */
interface PromptListener {
    /**
     * Called when transcription completes successfully
     * @param text The transcribed text
     */
    fun onCompleted(text: String)
    
    /**
     * Called when transcription fails
     * @param code Error code
     * @param msg Error message
     */
    fun onError(code: Int, msg: String)
}
