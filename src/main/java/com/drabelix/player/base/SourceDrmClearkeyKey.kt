package com.drabelix.player.base

import java.io.Serializable

/**
 * Represents a key for use with [SourceDrmClearkey].
 */
class SourceDrmClearkeyKey(
    /** The id of the key. */
    val id: String,
    /** The value of the key. */
    val value: String,
) : Serializable {
    /**
     * Equal keys have equal ids, so hashing by id alone stays consistent with equals.
     */
    override fun equals(other: Any?) = other is SourceDrmClearkeyKey && id == other.id && value == other.value

    override fun hashCode() = id.hashCode()

    /**
     * Prints only the id, so the key value stays out of logs.
     */
    override fun toString() = id
}
