/*
 * Wraps the MediaFile list; its setter appends, so the list only ever grows.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty

class MediaFiles {
    @field:JacksonXmlProperty(localName = "MediaFile")
    var mediaFile: MutableList<MediaFile> = mutableListOf()
        set(value) {
            field.addAll(value)
        }
}
