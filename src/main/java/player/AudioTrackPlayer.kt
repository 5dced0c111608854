package player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.dalravik.player.IPlayer
import timber.log.Timber

class AudioTrackPlayer : IPlayer {

    private var audioTrack: AudioTrack? = null

    //最小缓存区  这里是byte 的个数
    private val trackBufSize = AudioTrack.getMinBufferSize(
        16 * 1000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
    )


    override fun createPlayer() {
        audioTrack = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
            AudioFormat.Builder().setSampleRate(16 * 1000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            trackBufSize,
            AudioTrack.MODE_STREAM,//模式Stream以实时流写入数据
            AudioManager.AUDIO_SESSION_ID_GENERATE
        )

        // A failed track is released and dropped, so its data is dropped and the next startPlay
        // tries again.
        audioTrack?.takeIf {
            it.state == AudioTrack.STATE_UNINITIALIZED
        }?.also {
            Timber.d("Audio track init fail")
            it.release()
            audioTrack = null
        }


        audioTrack?.play()
    }

    override fun startPlay(data: ByteArray) {
        if (audioTrack == null) {
            this.createPlayer()
        }
        // Data is dropped while the track is not playing or could not be made.
        if (audioTrack?.playState != AudioTrack.PLAYSTATE_PLAYING) {
            Timber.d("AudioTrack not playing")
            return
        }
        // In stream mode this write blocks until the data is queued.
        audioTrack?.write(data, 0, data.size)
    }

    override fun stopPlay() {
        audioTrack?.pause()
        audioTrack?.flush()
        audioTrack?.stop()
        audioTrack?.release()
        // Cleared so the next startPlay builds a new track, since a released one cannot be reused.
        audioTrack = null
    }


}
