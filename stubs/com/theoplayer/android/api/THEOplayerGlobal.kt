/*
 * Stand-in for the THEOplayer SDK, which no registry serves. THEOplayer is a player engine and is
 * not rebuilt: only the version call the project makes is here.
 */
package com.theoplayer.android.api

object THEOplayerGlobal {
    /**
     * This gives a fixed string, not the version of any THEOplayer SDK.
     */
    @JvmStatic
    fun getVersion(): String = "0.0.0-stand-in"
}
