/*
 * Maps VideoClicks: one click-through target and a click-tracking list, which stays null when the
 * element has no ClickTracking children.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

class VideoClicks {
    @field:JacksonXmlProperty(localName = "ClickThrough")
    var clickThrough: URLAndID? = null
        private set

    @field:JacksonXmlProperty(localName = "ClickTracking")
    var clickTracking: MutableList<URLAndID>? = null
        private set
}
