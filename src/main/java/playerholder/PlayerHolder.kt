/*
 * A single process-wide instance, reached through getInstance, counts its users in a plain counter
 * and publishes the player through LiveData.
 */
package playerholder

import androidx.lifecycle.MutableLiveData
import com.calletro.quickbrickplayerplugin.api.IPlayer

/**
 * Holds the one player that the player views and the background service share. Each user calls
 * init when it starts using the player and release when it stops; a release while users remain
 * hands the player to them again, and the last release releases the player and clears it.
 */
class PlayerHolder private constructor() {
    val playerLiveData = MutableLiveData<IPlayer?>()
    private var users = 0

    fun init() {
        users++
    }

    fun release() {
        if (--users > 0) {
            // Assigning the same value again makes LiveData notify its active observers once more.
            playerLiveData.value = playerLiveData.value
            return
        }
        // A release with no users (count already 0) also ends up here, and the count goes back to
        // 0 rather than staying below it.
        users = 0
        playerLiveData.value?.release()
        playerLiveData.value = null
    }

    companion object {
        private val instance = PlayerHolder()

        @JvmStatic
        fun getInstance() = instance
    }
}
