/*
 * Stand-in for Kaltura's fork of ExoPlayer (see Format.kt): its time bar is ExoPlayer 2.19.1's.
 */
package com.kaltura.android.exoplayer2.ui

typealias DefaultTimeBar = com.google.android.exoplayer2.ui.DefaultTimeBar
