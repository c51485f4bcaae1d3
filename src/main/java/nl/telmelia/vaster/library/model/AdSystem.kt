/*
 * Reads an AdSystem element, taking its version attribute into version and its text into name;
 * both stay null when absent.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText

class AdSystem {
    @field:JacksonXmlProperty(isAttribute = true, localName = "version")
    var version: String? = null
        private set

    @field:JacksonXmlText
    var name: String? = null
        private set
}
