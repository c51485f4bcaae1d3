/*
 * Maps a Linear creative: skipoffset and Duration go through custom deserializers into an Offset
 * and into milliseconds, while the other properties are plain Jackson mappings.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import nl.telmelia.vaster.library.parser.DurationDeserializer
import nl.telmelia.vaster.library.parser.OffsetDeserializer

/**
 * A linear creative: the video with its tracking events, clicks and icons.
 */
class Linear {
    /**
     * Time or percentage after which the ad may be skipped; null when it cannot be skipped.
     */
    @field:JsonDeserialize(using = OffsetDeserializer::class)
    @field:JacksonXmlProperty(isAttribute = true, localName = "skipoffset")
    var skipoffset: Offset? = null
        private set

    /**
     * Duration in milliseconds.
     */
    @field:JsonDeserialize(using = DurationDeserializer::class)
    @field:JacksonXmlProperty(localName = "Duration")
    var duration: Long? = null
        private set

    /**
     * A single MediaFiles object holds the list of renditions; it is null when the element is
     * missing.
     */
    @field:JacksonXmlProperty(localName = "MediaFiles")
    var mediaFiles: MediaFiles? = null
        private set

    /**
     * Unlike InLine's lists, trackingEvents and icons have plain private setters and stay null,
     * not empty, when their element is absent.
     */
    @field:JacksonXmlElementWrapper
    @field:JacksonXmlProperty(localName = "TrackingEvents")
    var trackingEvents: MutableList<Tracking>? = null
        private set

    /**
     * Null when the ad has no VideoClicks element.
     */
    @field:JacksonXmlProperty(localName = "VideoClicks")
    var videoClicks: VideoClicks? = null
        private set

    @field:JacksonXmlElementWrapper
    @field:JacksonXmlProperty(localName = "Icons")
    var icons: MutableList<Icon>? = null
        private set
}
