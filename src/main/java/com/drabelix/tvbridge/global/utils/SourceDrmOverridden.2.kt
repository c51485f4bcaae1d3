package com.drabelix.tvbridge.global.utils

/**
 * Runs the block on a fresh Builder and returns the built result, so callers configure it with
 * builder syntax in a lambda.
 */
fun SourceDrmOverridden(block: SourceDrmOverridden.Builder.() -> Unit): SourceDrmOverridden =
    SourceDrmOverridden.Builder().apply(block).build()
