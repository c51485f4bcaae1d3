/*
 * Describes how seeking is limited during content, skippable ads and unskippable ads, together
 * with several ad-related settings that this class only stores. Instances are immutable: a Builder
 * collects the values, build passes the builder to the protected constructor, and the constructor
 * copies each field once. buildUpon goes the other way by seeding a fresh Builder through
 * applyFrom. DEFAULT is the result of building an untouched Builder.
 */
package com.drabelix.player.base

import java.io.Serializable

open class SeekingRestrictions protected constructor(builder: Builder) : Serializable {

    /**
     * Starts with content and skippable-ad seeking unrestricted and unskippable ads set to
     * NO_FORWARD. Subclasses can override applyFrom and build to carry extra fields.
     */
    open class Builder {
        var contentSeek: SeekingRestriction = SeekingRestriction.UNRESTRICTED

        var skippableSeek: SeekingRestriction = SeekingRestriction.UNRESTRICTED

        var unskippableSeek: SeekingRestriction = SeekingRestriction.NO_FORWARD

        var advertisementFilter: TimelineEventPlayed = TimelineEventPlayed.UNPLAYED

        var advertisementSelection: AdvertisementSelection = AdvertisementSelection.LAST

        var startupAdvertisements: Boolean = true

        open fun applyFrom(source: SeekingRestrictions) {
            contentSeek = source.contentSeek
            skippableSeek = source.skippableSeek
            unskippableSeek = source.unskippableSeek
            advertisementFilter = source.advertisementFilter
            advertisementSelection = source.advertisementSelection
            startupAdvertisements = source.startupAdvertisements
        }

        open fun build(): SeekingRestrictions = SeekingRestrictions(this)
    }

    open fun buildUpon(): Builder = Builder().also { it.applyFrom(this) }

    val contentSeek = builder.contentSeek

    val skippableSeek = builder.skippableSeek

    val unskippableSeek = builder.unskippableSeek

    val advertisementFilter = builder.advertisementFilter

    val advertisementSelection = builder.advertisementSelection

    val startupAdvertisements = builder.startupAdvertisements

    override fun equals(other: Any?) =
        other is SeekingRestrictions &&
                contentSeek === other.contentSeek &&
                skippableSeek === other.skippableSeek &&
                unskippableSeek === other.unskippableSeek &&
                advertisementFilter === other.advertisementFilter &&
                advertisementSelection === other.advertisementSelection &&
                startupAdvertisements == other.startupAdvertisements

    /**
     * Hashes only advertisementSelection. Equal instances hold the identical selection object, so
     * they still get equal hashes.
     */
    override fun hashCode() =
        advertisementSelection.hashCode()

    companion object {
        val DEFAULT = Builder().build()
    }
}
