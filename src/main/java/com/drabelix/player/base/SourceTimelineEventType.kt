/*
 * A timeline event is either a chapter or an advertisement.
 */
package com.drabelix.player.base

enum class SourceTimelineEventType {
    CHAPTER,
    ADVERTISEMENT
}
