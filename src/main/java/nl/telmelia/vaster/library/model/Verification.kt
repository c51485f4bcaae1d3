/*
 * Maps a Verification element to its vendor attribute only; the loader's mapper skips its other
 * children.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

/**
 * A verification vendor; its resources are not run by this player.
 */
class Verification {
    @field:JacksonXmlProperty(isAttribute = true, localName = "vendor")
    var vendor: String? = null
        private set
}
