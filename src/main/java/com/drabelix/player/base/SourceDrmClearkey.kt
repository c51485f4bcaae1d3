package com.drabelix.player.base

import org.json.JSONObject

/**
 *  [SourceDrm] used for ClearKey based sources.
 *
 * @see [buildUpon]
 */
open class SourceDrmClearkey protected constructor(builder: Builder) : SourceDrm() {

    /** A list of key id + value pairs used by this drm manager. */
    val keys: List<SourceDrmClearkeyKey> = builder.keys

    /** Optional extra options, serialized as JSON. */
    val extras: JSONObject? = builder.extras

    /**
     * The new builder gets its own copy of the key list, so adding keys to it leaves this instance
     * unchanged.
     */
    override fun buildUpon(): Builder = Builder().apply { applyFrom(this@SourceDrmClearkey) }

    /**
     * Extras are not part of equality, so two instances that differ only in extras compare equal.
     */
    override fun equals(other: Any?) = other is SourceDrmClearkey && keys == other.keys

    override val packageName: String get() = "org.w3.clearkey"

    override fun hashCode(): Int = keys.hashCode()

    /**
     * Only key ids are printed, so key values never appear in logs.
     */
    override fun toString() = keys.joinToString(prefix = "SourceDrmClearkey(", postfix = ")") { it.id }

    open class Builder : SourceDrm.Builder() {
        /** A list of key id + value pairs used by this drm manager. */
        var keys = mutableListOf<SourceDrmClearkeyKey>()

        /** Optional extra options, serialized as JSON. */
        var extras: JSONObject? = null

        /**
         * Keys are appended in call order, and duplicates are kept.
         */
        open fun addKey(id: String, value: String) {
            keys.add(SourceDrmClearkeyKey(id, value))
        }

        open fun applyFrom(source: SourceDrmClearkey) {
            // Copies the list because the instance holds the builder's list itself, and sharing it
            // would let later edits leak into built objects.
            keys = source.keys.toMutableList()
            extras = source.extras
        }

        /**
         * The built instance keeps a reference to the current keys list, so adding keys to this
         * builder afterwards also changes that instance.
         */
        override fun build(): SourceDrmClearkey = SourceDrmClearkey(this)
    }
}
