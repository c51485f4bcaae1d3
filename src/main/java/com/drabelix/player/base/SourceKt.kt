/*
 * Top-level DSL helpers: each one creates a Builder (fresh, or copied from the receiver by
 * buildUpon), runs the block on it, then builds. With the buildUpon variants, only the fields the
 * block sets differ from the receiver.
 */
@file:JvmName("SourceKt")

package com.drabelix.player.base

import java.net.URI
import java.net.URISyntaxException

fun Source(block: Source.Builder.() -> Unit): Source = Source.Builder().apply(block).build()
fun SourceMetadata(block: SourceMetadata.Builder.() -> Unit): SourceMetadata = SourceMetadata.Builder().apply(block).build()
fun SourcePoster(block: SourcePoster.Builder.() -> Unit): SourcePoster = SourcePoster.Builder().apply(block).build()
/**
 * Malformed strings make the URI constructor throw; width and height stay 0.
 */
@Throws(URISyntaxException::class)
fun SourcePoster(url: String): List<SourcePoster> = listOf(SourcePoster(URI(url), 0, 0))

fun Source.buildUpon(block: Source.Builder.() -> Unit): Source = buildUpon().apply(block).build()
fun SourceMetadata.buildUpon(block: SourceMetadata.Builder.() -> Unit): SourceMetadata = buildUpon().apply(block).build()
fun SourcePoster.buildUpon(block: SourcePoster.Builder.() -> Unit): SourcePoster = buildUpon().apply(block).build()

/**
 * Two nulls count as equivalent, and exactly one null does not; otherwise the call delegates with
 * both values non-null.
 */
fun Source?.isEquivalentTo(other: Source?): Boolean =
    if (this == null) other == null else other != null && isEquivalentTo(other)
