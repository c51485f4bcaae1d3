/*
 * Maps a VAST Pricing element into three strings: the model and currency attributes, and the price
 * taken from the element's text. Jackson fills them through the annotated fields.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

class Pricing {
    @field:JacksonXmlProperty(isAttribute = true, localName = "model")
    var model: String? = null
        private set

    @field:JacksonXmlProperty(isAttribute = true, localName = "currency")
    var currency: String? = null
        private set

    @field:JacksonXmlText
    var value: String? = null
        private set
}
