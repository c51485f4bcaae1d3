/*
 * Kotlin helpers: the first builds from the defaults, the second copies an existing instance,
 * applies the lambda's changes and builds a new one, leaving the original untouched.
 */
@file:JvmName("PerformanceTweaksKt")

package com.drabelix.player.base

fun PerformanceTweaks(block: PerformanceTweaks.Builder.() -> Unit) =
    PerformanceTweaks.Builder().apply(block).build()
fun PerformanceTweaks.buildUpon(block: PerformanceTweaks.Builder.() -> Unit) =
    buildUpon().apply(block).build()
