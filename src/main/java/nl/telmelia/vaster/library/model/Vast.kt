/*
 * The root model Jackson builds from a VAST response: the version attribute, and the repeated Ad
 * and Error children, each collected into a list that starts empty.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement
import java.net.URL

/**
 * The root of a VAST document.
 */
@JacksonXmlRootElement(localName = "VAST")
class Vast {
    @field:JacksonXmlProperty(isAttribute = true, localName = "version")
    var version: String? = null
        private set

    /**
     * The ads of the response: a pod when they carry a sequence, stand-alone ads otherwise.
     */
    @field:JacksonXmlProperty(localName = "Ad")
    var ads: MutableList<Ad> = mutableListOf()
        set(value) {
            // Assigning appends to the current list instead of replacing it: giving [B] to a list
            // that holds [A] leaves [A, B].
            field.addAll(value)
        }

    /**
     * Error URIs of the whole response, used when it holds no ad.
     */
    @field:JacksonXmlProperty(localName = "Error")
    var errors: MutableList<URL> = mutableListOf()
        set(value) {
            // Appends like the ads setter, so the list object created here is the one kept.
            field.addAll(value)
        }
}
