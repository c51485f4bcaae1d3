package com.drabelix.player.base

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Date

import androidx.annotation.Keep
import org.json.JSONObject

/**
 * Configuration object wrapping all the supplementary metadata available for presentation
 * purposes in the UI.
 *
 * @param builder the Builder which should be used for configuring and creating this instance
 */
@Keep
open class SourceMetadata protected constructor(builder: Builder) : Serializable {
    /** Media title */
    val title = builder.title

    /** Media description, for producers and short program explanations. */
    val description = builder.description

    /** Time when the program begins. */
    val programStart = builder.programStart

    /**  Time when the program ends. */
    val programEnd = builder.programEnd

    /** Events occurring during content playback. */
    val timeline = builder.timeline

    /** Additional free-form data attached to the source. */
    @Transient
    var extras = builder.extras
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
     * Returns a builder preloaded with this metadata, for making a changed copy.
     */
    open fun buildUpon(): Builder {
        return Builder().also { it.applyFrom(this) }
    }

    /**
     * extras is left out, so metadata that differs only in extras compares equal.
     */
    override fun equals(other: Any?) =
        other is SourceMetadata
                && title == other.title
                && description == other.description
                && programStart == other.programStart
                && programEnd == other.programEnd
                && timeline == other.timeline

    /**
     * Hashes only title, which equals also compares, so equal instances share a hash.
     */
    override fun hashCode(): Int {
        return title?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "SourceMetadata(" + title + ")"
    }

    open class Builder {
        /** Media title */
        var title: String? = null

        /** Media description, for producers and short program explanations. */
        var description: String? = null

        /** Time when the program begins. */
        var programStart: Date? = null

        /**  Time when the program ends. */
        var programEnd: Date? = null

        /** Events occurring during content playback. */
        var timeline: MutableList<SourceTimelineEvent> = mutableListOf()

        /** Additional free-form data attached to the source. */
        var extras: JSONObject? = null

        open fun applyFrom(source: SourceMetadata) {
            title = source.title
            description = source.description
            programStart = source.programStart
            programEnd = source.programEnd
            // Copies the list so edits made through the builder leave the source's timeline
            // untouched.
            timeline = source.timeline.toMutableList()
            // extras is shared by reference, not copied.
            extras = source.extras
        }

        open fun build(): SourceMetadata = SourceMetadata(this)
    }
}
