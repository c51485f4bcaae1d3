/*
 * Maps the InLine element of an ad: its title, description, pricing, viewable impression and
 * several lists, all filled by Jackson.
 */
package nl.telmelia.vaster.library.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty
import java.net.URL

/**
 * VAST InLine: an ad with everything needed to play it.
 */
class InLine {
    @field:JacksonXmlProperty(localName = "AdSystem")
    var adSystem: AdSystem? = null
        private set

    /**
     * CData changes only how Jackson writes the title; reading accepts plain text and CDATA alike.
     */
    @field:JacksonXmlCData
    @field:JacksonXmlProperty(localName = "AdTitle")
    var adTitle: String? = null
        private set

    @field:JacksonXmlCData
    @field:JacksonXmlProperty(localName = "Description")
    var description: String? = null
        private set

    /**
     * Marked required for Jackson; like the other lists here, it starts empty and its setter
     * appends, so repeated calls add Impressions instead of replacing them.
     */
    @field:JsonProperty(required = true)
    @field:JacksonXmlProperty(localName = "Impression")
    var impression: MutableList<Impression> = mutableListOf()
        set(value) {
            field.addAll(value)
        }

    @field:JacksonXmlProperty(localName = "Pricing")
    var pricing: Pricing? = null
        private set

    @field:JacksonXmlProperty(localName = "ViewableImpression")
    var viewableImpression: ViewableImpression? = null
        private set

    /**
     * The wrapped lists hold the children of an outer element; they start empty rather than null,
     * unlike Linear's trackingEvents and icons.
     */
    @field:JacksonXmlElementWrapper
    @field:JacksonXmlProperty(localName = "AdVerifications")
    var adVerifications: MutableList<Verification> = arrayListOf()
        set(value) {
            field.addAll(value)
        }

    /**
     * Error URLs go through the same appending setter, so several Error elements all end up in
     * this one list.
     */
    @field:JacksonXmlProperty(localName = "Error")
    var error: MutableList<URL> = mutableListOf()
        set(value) {
            field.addAll(value)
        }

    @field:JacksonXmlElementWrapper
    @field:JacksonXmlProperty(localName = "Creatives")
    var creatives: MutableList<Creative> = mutableListOf()
        set(value) {
            field.addAll(value)
        }

    @field:JacksonXmlElementWrapper
    @field:JacksonXmlProperty(localName = "Extensions")
    var extensions: MutableList<Extension> = mutableListOf()
        set(value) {
            field.addAll(value)
        }
}
