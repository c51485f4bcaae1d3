/*
 * Stand-in for Kaltura's fork of ExoPlayer, which no registry serves: the fork is ExoPlayer under
 * another package, so its classes are handed on to ExoPlayer 2.19.1.
 */
package com.kaltura.android.exoplayer2

typealias Format = com.google.android.exoplayer2.Format
