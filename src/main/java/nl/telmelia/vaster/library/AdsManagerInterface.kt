/*
 * Declares what an ads manager offers: the ad data, whether the ad is playing, and notices of
 * player and user events.
 */
package nl.telmelia.vaster.library

import nl.telmelia.vaster.library.model.Ad

/**
 * Interface to be implemented by the AdsManager.
 */
interface AdsManagerInterface {
    fun adRawData(): Ad
    fun adClicked()
    fun adMuted()
    fun adUnmuted()
    fun adPlaying(): Boolean
    fun adPaused()
    fun adResumed()
    fun adRewind()
    fun adSkipped()
    fun adPlayerExpand()
    fun adPlayerCollapse()
    fun adIconClicked()
    /**
     * Both arguments are nullable, so implementations must accept a failure with no message or
     * type.
     */
    fun adPlayFailed(message: String?, errorType: VastErrorType?)
}
