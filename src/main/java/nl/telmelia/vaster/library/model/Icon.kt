/*
 * Maps an Icon element: size and position attributes as integers, offset and duration turned into
 * milliseconds by DurationDeserializer, the static resources, the click data and the view tracking
 * URLs.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.net.URL
import nl.telmelia.vaster.library.parser.DurationDeserializer

/**
 * An industry icon shown over the ad. Offset and duration are in milliseconds.
 */
class Icon {
    @field:JacksonXmlProperty(isAttribute = true, localName = "program")
    var program: String? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "width")
    var width: Int? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "height")
    var height: Int? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "xPosition")
    var xPosition: Int? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "yPosition")
    var yPosition: Int? = null
        private set

    /**
     * Declared val and null by default, so only the parser, writing the field directly, gives them
     * a value; they stay null when the attribute is absent.
     */
    @field:JsonDeserialize(using = DurationDeserializer::class)
    @field:JacksonXmlProperty(isAttribute = true, localName = "offset")
    val offset: Long? = null

    @field:JsonDeserialize(using = DurationDeserializer::class)
    @field:JacksonXmlProperty(isAttribute = true, localName = "duration")
    val duration: Long? = null

    /**
     * The setter appends instead of replacing, so each call adds to the same list and the list
     * object itself is never swapped out.
     */
    @field:JacksonXmlProperty(localName = "StaticResource")
    var staticResource: MutableList<StaticResource> = mutableListOf()
        set(value) {
            field.addAll(value)
        }

    @field:JacksonXmlProperty(localName = "IconClicks")
    var iconClicks: IconClicks? = null
        private set

    /**
     * Null, not empty, when there is no view tracking.
     */
    @field:JacksonXmlProperty(localName = "IconViewTracking")
    var iconViewTracking: MutableList<URL>? = null
        private set
}
