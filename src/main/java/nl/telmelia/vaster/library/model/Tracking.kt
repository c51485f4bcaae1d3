/*
 * Maps one Tracking element: the event attribute becomes a TrackingEventType, OffsetDeserializer
 * reads the offset attribute into an Offset, and the element's text is the URL to call. Under
 * VastLoader's mapper, an event name not in the enum is read as null.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText
import java.net.URL
import nl.telmelia.vaster.library.parser.OffsetDeserializer

class Tracking {
    @field:JacksonXmlProperty(isAttribute = true, localName = "event")
    var event: TrackingEventType? = null
        private set

    /**
     * When a progress or creativeView event is due; null for the others.
     */
    @field:JsonDeserialize(using = OffsetDeserializer::class)
    @field:JacksonXmlProperty(isAttribute = true, localName = "offset")
    var offset: Offset? = null
        private set

    @field:JacksonXmlText
    var url: URL? = null
        private set
}
