/*
 * Factory that builds a chapters property bound to a given callback.
 */
package com.drabelix.player.base.impl

interface ChaptersPropertyProvider {
    fun createChaptersProperty(callback: ChaptersPropertyBase.Callback): ChaptersPropertyBase
}
