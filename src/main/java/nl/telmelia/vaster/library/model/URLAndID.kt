/*
 * Keeps an element's optional id attribute as a string and its text read as a URL, both filled by
 * Jackson through the annotated fields behind private setters.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText
import java.net.URL

/**
 * A URI with an optional id, as in ClickThrough, ClickTracking and IconClickTracking.
 */
class URLAndID {
    @field:JacksonXmlProperty(isAttribute = true, localName = "id")
    var id: String? = null
        private set

    @field:JacksonXmlText
    var url: URL? = null
        private set
}
