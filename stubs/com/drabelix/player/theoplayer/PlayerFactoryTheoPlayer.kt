/*
 * Stand-in for the THEOplayer engine of the player SDK, which needs the THEOplayer SDK that no
 * registry serves. The engine is not rebuilt: this factory keeps the license and plays through the
 * ExoPlayer engine, so the app runs when the configuration chooses THEOplayer.
 */
package com.drabelix.player.theoplayer

import com.drabelix.player.exoplayer.PlayerFactoryExoPlayer

open class PlayerFactoryTheoPlayer(val license: String) : PlayerFactoryExoPlayer()
