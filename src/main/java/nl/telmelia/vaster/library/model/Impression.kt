/*
 * Maps an Impression element: its id attribute and its text parsed as a URL, both null when
 * absent.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText
import java.net.URL

class Impression {
    @field:JacksonXmlProperty(isAttribute = true, localName = "id")
    var id: String? = null
        private set

    @field:JacksonXmlText
    var url: URL? = null
        private set
}
