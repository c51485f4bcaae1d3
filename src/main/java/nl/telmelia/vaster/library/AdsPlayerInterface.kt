package nl.telmelia.vaster.library

import java.net.URL

/**
 * Contract between AdsManager and the view that plays ads; all counts and countdowns are in whole
 * seconds.
 */
interface AdsPlayerInterface {
    /**
     * Pass ad info to the player
     * @param adsCount number of ads in the ad break
     * @param currentAd number of the current ad being played
     * @param adCountdown how many seconds of the ad break is left
     * @param skipCountdown how many seconds until skip is clickable
     */
    fun displayAdInfo(adsCount: Int, currentAd: Int, adCountdown: Int, skipCountdown: Int)

    /**
     * Set the params of the icon image
     * @param width of the icon image
     * @param height of the icon image
     * @param xPos horizontal position of the icon (in percentages)
     * @param yPos vertical position of the icon (in percentages)
     */
    fun setIconParams(width: Int?, height: Int?, xPos: Int?, yPos: Int?)

    /**
     * Hide ads player
     */
    fun hideAdsPlayer()

    /**
     * Hide the icon
     */
    fun hideIcon()

    /**
     * Hide the skip button
     */
    fun hideSkipButton()

    /**
     * Load and display an icon
     * @param url where the icon is located
     */
    fun loadIconFromUrl(url: URL)

    /**
     * Pause the ad if possible
     */
    fun pauseAd()

    /**
     * Start playing an ad
     */
    fun playAd(url: URL)

    /**
     * Get the current state of the [AdsPlayerInterface]
     */
    fun provideAdProgressState(): PlayerProgressState

    /**
     * Resume the ad if possible
     */
    fun resumeAd()

    /**
     * Show an ads player
     */
    fun showAdsPlayer()

    /**
     * Show the icon for possible ad
     */
    fun showIcon()

    /**
     * Show the skip button
     */
    fun showSkipButton()
}
