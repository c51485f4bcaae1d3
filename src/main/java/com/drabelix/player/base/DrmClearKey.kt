/*
 * Hands the clearkey name, a one-item package list and the optional setup block to registerDrm,
 * returning its builder.
 */
package com.drabelix.player.base

object DrmClearKey {
    val name = "clearkey"
    const val packageName = "org.w3.clearkey"

    fun register(
        target: SupportedManifest.Builder,
        builder: SupportedDrm.Builder.() -> Unit = {}
    ): SupportedDrm.Builder {
        return target.registerDrm(name, listOf(packageName), builder)
    }
}
