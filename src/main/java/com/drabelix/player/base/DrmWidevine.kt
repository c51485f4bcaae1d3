/*
 * Forwards the widevine name, a one-element package list and the optional setup block to
 * registerDrm, returning its builder.
 */
package com.drabelix.player.base

object DrmWidevine {
    val name = "widevine"
    const val packageName = "com.widevine.alpha"

    fun register(
        target: SupportedManifest.Builder,
        builder: SupportedDrm.Builder.() -> Unit = {}
    ): SupportedDrm.Builder {
        return target.registerDrm(name, listOf(packageName), builder)
    }
}
