/*
 * Jackson fills the VAST fields from XML through the fields themselves, while the private setters
 * keep other code from changing them. parentAd, reserveAds and adInfo are runtime links and state
 * that Jackson skips and other code sets. When wrapper A held wrapper B, which held C, C's
 * getParentAds gives [B, A]; parentAd links must not form a loop, or that walk never ends.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * One VAST Ad: either an InLine ad or a Wrapper that points to another VAST document.
 */
class Ad {
    @field:JacksonXmlProperty(isAttribute = true, localName = "id")
    var id: String? = null
        private set

    /**
     * Position of the ad in its pod; stand-alone ads have none.
     */
    @field:JacksonXmlProperty(isAttribute = true, localName = "sequence")
    var sequence: Int? = null
        private set

    @field:JacksonXmlProperty(localName = "InLine")
    var inLine: InLine? = null
        private set

    @field:JacksonXmlProperty(localName = "Wrapper")
    var wrapper: Wrapper? = null
        private set

    /*
     * Not part of specification
     */

    /**
     * The wrapper ad whose VAST document held this ad.
     */
    @field:JsonIgnore
    var parentAd: Ad? = null

    /**
     * Stand-alone ads of the same response, tried in turn when this ad cannot be played.
     */
    @field:JsonIgnore
    var reserveAds: MutableList<Ad> = mutableListOf()

    @field:JsonIgnore
    val adInfo = AdInfo()

    /**
     * Derived from wrapper, so it is true exactly when a Wrapper element was parsed; the getter is
     * hidden from Jackson.
     */
    val isWrapper: Boolean
        @JsonIgnore get() = wrapper != null

    /**
     * The wrapper ads above this one, the nearest first.
     */
    fun getParentAds(): List<Ad> = generateSequence(parentAd) { it.parentAd }.toList()
}
