/*
 * Maps IconClicks: one click-through URL and a list of click-tracking URLs with ids, each null
 * when its element is absent.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.net.URL

class IconClicks {
    @field:JacksonXmlProperty(localName = "IconClickThrough")
    var iconClickThrough: URL? = null
        private set

    @field:JacksonXmlProperty(localName = "IconClickTracking")
    var iconClickTracking: MutableList<URLAndID>? = null
        private set
}
