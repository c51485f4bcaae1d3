/*
 * Inline DSL helpers that build audio, text and video tracks and track restrictions from a
 * configuration block. They can also copy an existing instance through its buildUpon and apply the
 * block to that copy. JvmName sets the class name Java callers see.
 */
@file:JvmName("TrackKt")

package com.drabelix.player.base

inline fun AudioTrack(block: AudioTrack.Builder.() -> Unit) = AudioTrack.Builder().apply(block).build()
inline fun TextTrack(block: TextTrack.Builder.() -> Unit) = TextTrack.Builder().apply(block).build()
inline fun TrackRestrictions(block: TrackRestrictions.Builder.() -> Unit) = TrackRestrictions.Builder().apply(block).build()
inline fun VideoTrack(block: VideoTrack.Builder.() -> Unit) = VideoTrack.Builder().apply(block).build()

inline fun AudioTrack.buildUpon(block: AudioTrack.Builder.() -> Unit) = buildUpon().apply(block).build()
inline fun TextTrack.buildUpon(block: TextTrack.Builder.() -> Unit) = buildUpon().apply(block).build()
inline fun TrackRestrictions.buildUpon(block: TrackRestrictions.Builder.() -> Unit) = buildUpon().apply(block).build()
inline fun VideoTrack.buildUpon(block: VideoTrack.Builder.() -> Unit) = buildUpon().apply(block).build()
