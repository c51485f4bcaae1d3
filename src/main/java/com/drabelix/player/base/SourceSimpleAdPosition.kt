package com.drabelix.player.base

import java.io.Serializable

/**
 * The advertisement break position for a source.
 */
sealed class SourceSimpleAdPosition : Serializable {

    /**
     * Pre-roll: Advertisements before the media is played.
     */
    object PreRoll : SourceSimpleAdPosition() {
        /**
         * Equality is by type, so an instance restored from serialization still equals the
         * singleton.
         */
        override fun equals(other: Any?): Boolean {
            return other is PreRoll
        }

        override fun hashCode(): Int {
            return 939572834
        }

        override fun toString(): String {
            return "PreRoll"
        }
    }

    /**
     * Mid-roll: Advertisements in between media is played.
     */
    class MidRoll(val position: Double) : SourceSimpleAdPosition() {
        override fun equals(other: Any?): Boolean {
            // Two mid-rolls are equal only when their positions compare equal as Doubles, so 10.0
            // and 10.000001 are separate breaks.
            return other is MidRoll && position == other.position
        }

        override fun hashCode(): Int {
            // Every MidRoll shares one constant hash, so it stays consistent with equals for any
            // position, but all mid-rolls fall into one hash bucket.
            return 384972
        }

        override fun toString(): String {
            return "MidRoll($position)"
        }
    }

    /**
     * Post-roll: Advertisements after the media is played.
     */
    object PostRoll : SourceSimpleAdPosition() {
        override fun equals(other: Any?): Boolean {
            return other is PostRoll
        }

        override fun hashCode(): Int {
            return 193050387
        }

        override fun toString(): String {
            return "PostRoll"
        }
    }
}
