/*
 * Makes a thumbnail source for a media source, or null when it does not handle it.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source

interface ThumbnailPropertyProvider {
    fun build(source: Source): ThumbnailPropertyBase?
}
