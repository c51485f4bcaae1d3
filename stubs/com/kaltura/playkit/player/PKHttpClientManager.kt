/*
 * Stand-in for the HTTP client settings of Kaltura's player SDK, a player engine that no registry
 * serves: the provider that the player's requests go through, and the hosts to connect to early.
 * The stand-in keeps them; it opens no connection.
 */
package com.kaltura.playkit.player

object PKHttpClientManager {
    var httpProvider: String? = null
        private set
    val warmUpUrls = mutableListOf<String>()

    @JvmStatic
    fun setHttpProvider(provider: String) {
        httpProvider = provider
    }

    @JvmStatic
    fun warmUp(vararg urls: String) {
        warmUpUrls += urls
    }
}
