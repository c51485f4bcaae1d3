/*
 * Maps a MediaFile element: its delivery, type, size, codec and bitrate attributes, with the
 * element text as the file URL; score is runtime state that Jackson skips.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText
import java.net.URL

/**
 * One rendition of the ad video. Bitrates are in kbps.
 */
class MediaFile {
    @field:JacksonXmlProperty(isAttribute = true, localName = "id")
    var id: String? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "delivery")
    var delivery: String? = null
        private set

    /**
     * Holds the MIME type text, such as video/mp4.
     */
    @field:JacksonXmlProperty(isAttribute = true, localName = "type")
    var type: String? = null
        private set

    /**
     * In pixels; null when the attribute is missing.
     */
    @field:JacksonXmlProperty(isAttribute = true, localName = "width")
    var width: Int? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "height")
    var height: Int? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "codec")
    var codec: String? = null
        private set

    /**
     * A file may give one bitrate, or a minimum and maximum for adaptive delivery; any of the
     * three may be null.
     */
    @field:JacksonXmlProperty(isAttribute = true, localName = "bitrate")
    var bitrate: Int? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "minBitrate")
    var minBitrate: Int? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "maxBitrate")
    var maxBitrate: Int? = null
        private set

    /**
     * The element text, parsed as a URL; null when there is no text.
     */
    @field:JacksonXmlText
    var url: URL? = null
        private set

    /*
     * Not part of specification
     */

    /**
     * How well this file fits the device; the highest score of a supported type is played.
     */
    @field:JsonIgnore
    var score = 0
}
