/*
 * Asks the system CaptioningManager through the app context on each call, so a change in the
 * device's caption settings shows up the next time the choice is read.
 */
package subtitles

import android.content.Context
import android.view.accessibility.CaptioningManager
import com.calletro.util.AppContext
import java.util.Locale

/**
 * The subtitle choice saved in the device's caption settings.
 */
object SubtitleSettings {
    /**
     * The caption language when captions are turned on (the device language if none is set), or
     * null when they are off.
     */
    fun currentSelection(): Locale? {
        val captioning = AppContext.get().getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager
        return if (captioning.isEnabled) captioning.locale ?: Locale.getDefault() else null
    }
}
