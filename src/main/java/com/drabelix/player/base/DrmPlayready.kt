/*
 * Registers playready through registerDrm with one package name and an optional setup block,
 * returning the SupportedDrm builder it produces.
 */
package com.drabelix.player.base

public object DrmPlayready {
    public val name = "playready"
    public const val packageName = "com.microsoft.playready"

    public fun register(
        target: SupportedManifest.Builder,
        builder: SupportedDrm.Builder.() -> Unit = {}
    ): SupportedDrm.Builder {
        return target.registerDrm(name, listOf(packageName), builder)
    }
}
