package com.drabelix.player.base

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.net.URI

import org.json.JSONObject

/**
 * Information about a segment on the playback timeline.
 */
open class SourceTimelineEvent protected constructor(builder: Builder) : Serializable {

    /**
     * Defines the type of timeline event.
     */
    val type: SourceTimelineEventType = builder.type

    /**
     * The display name of the event
     */
    val name: String? = builder.name

    /**
     * Defines the type of seek to perform when an event is selected.
     */
    val seekType: SeekType = builder.seekType

    /**
     * The start offset of the event.
     */
    val start: Double = builder.start

    /**
     * The end offset of the event.
     */
    val end: Double = builder.end

    /**
     * The offset at which to place a skip offset button.
     */
    val skipOffset: Double? = builder.skipOffset

    /**
     * A click URI to navigate to whenever the event is selected.
     */
    val clickLink: URI? = builder.clickLink

    /**
     * Arbitrary additional information about events
     */
    @Transient
    var extras: JSONObject? = builder.extras
        private set

    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        out.writeObject(extras?.toString())
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        extras = (input.readObject() as String?)?.let { JSONObject(it) }
    }

    /**
     * extras is left out, as in the other source types.
     */
    override fun equals(other: Any?) = other is SourceTimelineEvent && type == other.type && name == other.name &&
        seekType == other.seekType && start == other.start && end == other.end &&
        skipOffset == other.skipOffset && clickLink == other.clickLink

    override fun hashCode() = start.hashCode()

    /**
     * Initializes a [Builder] from the current instance
     */
    open fun buildUpon(): Builder {
        // Starts from a fresh builder and copies every field, so the result can be edited without
        // touching this event.
        return Builder().apply {
            applyFrom(this@SourceTimelineEvent)
        }
    }

    /**
     * Initializes a mutable [Builder] with this SourceTimelineEvent's information
     */
    open class Builder internal constructor() {
        /**
         * Defines the type of timeline event.
         */
        var type: SourceTimelineEventType = SourceTimelineEventType.CHAPTER

        /**
         * The display name of the event
         */
        var name: String? = null

        /**
         * Defines the type of seek to perform when an event is selected.
         */
        var seekType: SeekType = SeekType.CURRENT_TIME

        /**
         * The start offset of the event.
         */
        var start: Double = 0.0

        /**
         * The end offset of the event.
         */
        var end: Double = 0.0

        /**
         * The offset at which to place a skip offset button.
         */
        var skipOffset: Double? = null

        /**
         * A click URI to navigate to whenever the event is selected.
         */
        var clickLink: URI? = null

        /**
         * Arbitrary additional information about events
         */
        var extras: JSONObject? = null

        /**
         * Copies every field by reference; extras is the same JSONObject instance, so changes to
         * it through either object are seen by both.
         */
        open fun applyFrom(source: SourceTimelineEvent) {
            type = source.type
            name = source.name
            seekType = source.seekType
            start = source.start
            end = source.end
            skipOffset = source.skipOffset
            clickLink = source.clickLink
            extras = source.extras
        }

        /**
         * No check is made here that end is not before start; both default to 0.0.
         */
        open fun build(): SourceTimelineEvent = SourceTimelineEvent(this)
    }
}
