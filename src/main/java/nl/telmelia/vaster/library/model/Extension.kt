/*
 * Maps only the type attribute of an Extension element; its content is not read.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * A partner extension; only its type is read.
 */
class Extension {
    @field:JacksonXmlProperty(isAttribute = true, localName = "type")
    var type: String? = null
        private set
}
