/*
 * Maps a Creative element's id, sequence and adId attributes and its Linear child; only Jackson
 * fills the fields.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * A VAST Creative; only linear creatives are played.
 */
class Creative {
    @field:JacksonXmlProperty(isAttribute = true, localName = "id")
    var id: String? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "sequence")
    var sequence: Int? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "adId")
    var adId: String? = null
        private set

    /**
     * Null for a creative without a Linear child, since no other kind of creative is mapped here.
     */
    @field:JacksonXmlProperty(localName = "Linear")
    var linear: Linear? = null
        private set
}
