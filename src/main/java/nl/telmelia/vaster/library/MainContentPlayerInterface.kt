package nl.telmelia.vaster.library

import android.content.Context

/**
 * Hooks through which AdsManager controls the host's main player around an ad break.
 */
interface MainContentPlayerInterface {
    /**
     * Inform the player about debug info
     */
    fun debugInfo(title: String, detail: String = "")

    /**
     * Give [AdsManager] a [Context]
     */
    fun provideContext(): Context

    /**
     * Pause the content player
     */
    fun pauseMainContent()

    /**
     * Resume the content player
     */
    fun resumeMainContent(success: Boolean)
}
