/*
 * Maps a ViewableImpression element: an optional id and three URL lists, one for each child
 * element name, each gathering every repeated child of that name.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.net.URL

/**
 * URIs to call when the ad was viewable, was not, or could not be measured.
 */
class ViewableImpression {
    @field:JacksonXmlProperty(isAttribute = true, localName = "id")
    var id: String? = null
        private set

    @field:JacksonXmlProperty(localName = "Viewable")
    var viewable: MutableList<URL> = mutableListOf()
        set(value) {
            // Each setter appends to its list rather than replacing it, so assigning [B] to a list
            // that holds [A] leaves [A, B].
            field.addAll(value)
        }

    @field:JacksonXmlProperty(localName = "NotViewable")
    var notViewable: MutableList<URL> = mutableListOf()
        set(value) {
            field.addAll(value)
        }

    @field:JacksonXmlProperty(localName = "ViewUndetermined")
    var viewUndetermined: MutableList<URL> = mutableListOf()
        set(value) {
            field.addAll(value)
        }
}
