/*
 * Keeps one AudioClient and one VoiceIntercomClient per signalId, creating each lazily on open and
 * dropping it on close. Both maps are shared by all calls without locking.
 */
package unnamed

import audio.AudioClient
import voice.VoiceIntercomClient

object AudioPlayerManager {
    private val AUDIO_CLIENT = HashMap<String, AudioClient>()
    private val VOICE_CLIENT = HashMap<String, VoiceIntercomClient>()

    fun openAudio(signalId: String, url: String, onResult: (Int) -> Unit) {
        var audioClient = AUDIO_CLIENT.get(signalId)
        if(audioClient==null){
            AUDIO_CLIENT.put(signalId, AudioClient())
        }
        // An existing client is reused, so a repeated open for the same signalId calls openAudio
        // again on that client.
        AUDIO_CLIENT.get(signalId)?.openAudio(url) { onResult(it)}
    }

    fun muteAudio(signalId: String) {
        // An unknown signalId is a no-op; removal after muting means the next open builds a fresh
        // client.
        if (!AUDIO_CLIENT.containsKey(signalId))
            return
        AUDIO_CLIENT.get(signalId)?.muteAudio()
        AUDIO_CLIENT.remove(signalId)
    }

    fun openVoiceIntercom(signalId: String, url: String, onResult: (Int) -> Unit) {
        var voiceIntercom = VOICE_CLIENT.get(signalId)
        if(voiceIntercom==null){
            VOICE_CLIENT.put(signalId, VoiceIntercomClient())
        }
       VOICE_CLIENT.get(signalId)?.openVoiceIntercom(signalId,url) { onResult(it) }
    }

    fun closeVoiceIntercom(signalId: String) {
        if (!VOICE_CLIENT.containsKey(signalId))
            return
        VOICE_CLIENT.get(signalId)?.closeVoiceIntercom()
        VOICE_CLIENT.remove(signalId)
    }

    /**
     * Stops every client before clearing both maps, so later opens start fresh.
     */
    fun release() {
        for (item in AUDIO_CLIENT) {
            item.value.muteAudio()
        }
        for (item in VOICE_CLIENT) {
            item.value.closeVoiceIntercom()
        }
        AUDIO_CLIENT.clear()
        VOICE_CLIENT.clear()
    }
}
