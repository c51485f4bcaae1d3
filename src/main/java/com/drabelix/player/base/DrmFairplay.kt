/*
 * Passes the fairplay name, its single package name and any setup block to registerDrm, returning
 * the resulting builder.
 */
package com.drabelix.player.base

object DrmFairplay {
    val name = "fairplay"
    const val packageName = "com.apple.fps"

    fun register(
        target: SupportedManifest.Builder,
        builder: SupportedDrm.Builder.() -> Unit = {}
    ): SupportedDrm.Builder {
        return target.registerDrm(name, listOf(packageName), builder)
    }
}
