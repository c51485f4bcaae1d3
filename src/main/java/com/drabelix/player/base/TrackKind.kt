/*
 * Ten track kinds, starting with UNDEFINED; no behaviour is attached here.
 */
package com.drabelix.player.base

enum class TrackKind {
    UNDEFINED,
    MAIN,
    SUBTITLES,
    CAPTIONS,
    ALTERNATIVE,
    DESCRIPTIONS,
    TRANSLATION,
    EMPTY,
    THUMBNAILS,
    CHAPTERS
}
