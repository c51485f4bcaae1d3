/*
 * Plays a short bundled click sound from a pool of prepared MediaPlayers and falls back to the
 * system key-click effect. When a player completes, it is replaced by a freshly prepared one in
 * the same slot, so that slot is ready for the next play call.
 */
package com.drabelix.tvbridge.sound

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log

import androidx.annotation.IntRange
import androidx.annotation.RawRes

import com.drabelix.tvbridge.R

private const val TAG = "TouchPlayer"

class TouchPlayer(
    private val context: Context
) : MediaPlayer.OnCompletionListener {

    /**
     * Pool of prepared players; onCompletion swaps each finished player for a new one at the same
     * index.
     */
    private var mediaPlayerList: MutableList<MediaPlayer> = mutableListOf()

    @IntRange(from = 0, to = MEDIA_PLAYER_LIST_SIZE - 1)
    private var mediaPlayerListIterator: Int = 0

    init {
        for (i in 0..<MEDIA_PLAYER_LIST_SIZE) {
            mediaPlayerList.add(getNewPlayer())
        }
        audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private fun getAvailableMediaPlayer(): MediaPlayer? =
        if (mediaPlayerList[mediaPlayerListIterator].isPlaying)
            null
        else
            mediaPlayerList[mediaPlayerListIterator]

    private fun getNewPlayer() = MediaPlayer().apply {
        setAudioStreamType(AudioManager.STREAM_SYSTEM)
        setOnCompletionListener(this@TouchPlayer)
        val afd = context.resources.openRawResourceFd(TOUCH_SOUND_RES)
        setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()
        // prepare() is synchronous, so both the constructor and onCompletion block while the sound
        // loads.
        prepare()
    }

    override fun onCompletion(mp: MediaPlayer) {
        if (mediaPlayerList.contains(mp)) {
            // The replacement is built before mp is released. A player that is not in the list is
            // left untouched.
            mediaPlayerList[mediaPlayerList.indexOf(mp)] = getNewPlayer()
            mp.release()
        }
    }

    fun play() {
        Log.d(TAG, "Touch event envoked")
        // Plays the bundled click sound; while it is still playing, the system key click stands in
        getAvailableMediaPlayer()?.start() ?: audioManager?.playSoundEffect(
            AudioManager.FX_KEY_CLICK
        )
    }

    companion object {
        @RawRes
        private const val TOUCH_SOUND_RES = R.raw.click
        private const val MEDIA_PLAYER_LIST_SIZE: Long = 1
        private const val USE_NATIVE_SOUND = true
        /**
         * Held in the companion object, so every instance shares it and each constructor reassigns
         * it.
         */
        private var audioManager: AudioManager? = null
    }
}
