/* Stand-in for Kaltura's fork of ExoPlayer: handed on to ExoPlayer 2.19.1 (see Format.kt). */
package com.kaltura.android.exoplayer2.source

typealias MediaSource = com.google.android.exoplayer2.source.MediaSource
