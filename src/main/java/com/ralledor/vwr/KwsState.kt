package com.ralledor.vwr

/**
 * KWS State
 * 
 * Represents the lifecycle state of the KWS subsystem.
 */
internal enum class KwsState {
    /**
     * KWS config/models not loaded yet
     */
    UNINITIALIZED,
    
    /**
     * Models loaded, engine paused
     */
    INITIALIZED,
    
    /**
     * Listening for wakeword
     */
    RUNNING
}
