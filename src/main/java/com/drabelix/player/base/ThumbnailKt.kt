@file:JvmName("ThumbnailKt")

package com.drabelix.player.base

/**
 * Creates a Thumbnail
 *
 * @see Thumbnail
 */
fun Thumbnail(block: Thumbnail.Builder.() -> Unit): Thumbnail {
    val builder = Thumbnail.Builder()
    // The block runs on a fresh builder, so fields it doesn't set stay null.
    builder.block()
    return builder.build()
}

/**
 * Clone and modify a Thumbnail
 *
 * @see Thumbnail
 */
fun Thumbnail.buildUpon(block: Thumbnail.Builder.() -> Unit): Thumbnail {
    // Starts from all current values; the block only needs to set what changes.
    val builder = buildUpon()
    builder.block()
    return builder.build()
}
