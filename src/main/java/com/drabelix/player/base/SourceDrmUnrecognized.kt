package com.drabelix.player.base

import org.json.JSONObject

/**
 * [SourceDrm] used for sources where the [packageName] is unknown.
 *
 * @see [buildUpon]
 */
open class SourceDrmUnrecognized constructor(builder: Builder) : SourceDrm() {
    /** The drm package name. */
    override val packageName: String = builder.packageName ?: throw IllegalArgumentException("Missing packageName")

    /**  Optional extra options, serialized as JSON. */
    val extras: JSONObject? = builder.extras

    /**
     * Lets callers skip the builder when only the package name is known, and leaves extras null.
     */
    constructor(packageName: String) : this(Builder().apply { this.packageName = packageName })

    override fun buildUpon(): Builder = Builder().apply { applyFrom(this@SourceDrmUnrecognized) }

    /**
     * Identity rests only on packageName, and extras are ignored.
     */
    override fun equals(other: Any?) = other is SourceDrmUnrecognized && packageName == other.packageName

    override fun hashCode() = packageName.hashCode()

    override fun toString() = "SourceDrmUnrecognized($packageName)"

    open class Builder : SourceDrm.Builder() {
        /** The drm package name. */
        var packageName: String? = null

        /**  Optional extra options, serialized as JSON. */
        var extras: JSONObject? = null

        /**
         * Unlike the other builders this method is not open, so subclasses cannot extend the copy.
         */
        fun applyFrom(source: SourceDrmUnrecognized) {
            packageName = source.packageName
            extras = source.extras
        }

        override fun build(): SourceDrmUnrecognized = SourceDrmUnrecognized(this)
    }
}
