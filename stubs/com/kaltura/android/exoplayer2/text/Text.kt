/*
 * Stand-in for Kaltura's fork of ExoPlayer (see Format.kt): its cue is ExoPlayer 2.19.1's, and its
 * text output takes the cues as a list.
 */
package com.kaltura.android.exoplayer2.text

typealias Cue = com.google.android.exoplayer2.text.Cue

fun interface TextOutput {
    fun onCues(cues: List<Cue>)
}
