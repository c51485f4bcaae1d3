/*
 * Holds backstage thumbnail settings as immutable values read from a Builder, and buildUpon copies
 * an instance back into a fresh Builder through applyFrom so it can be edited and rebuilt with
 * build.
 */
package com.drabelix.player.base

import java.net.URI

open class SourceThumbnailsBackstage protected constructor(builder: Builder) : SourceThumbnails() {

    val image: URI? = builder.image

    /**
     * An unset orientation falls back to GRID, so a built instance never holds null here.
     */
    val orientation: SourceThumbnailOrientation = builder.orientation ?: DEFAULT_ORIENTATION

    /**
     * An unset column count becomes 1, while an explicit value, even zero or negative, is kept as
     * given.
     */
    val gridCols: Int = builder.gridCols ?: DEFAULT_GRID_COLS

    val frame: SourceThumbnailSize? = builder.frame

    val interval: Double? = builder.interval

    /**
     * The list is copied, so later edits to the builder do not reach this instance.
     */
    val timeCodes: List<Double> = builder.timeCodes.toList()

    override fun buildUpon(): Builder {
        return Builder().apply {
            applyFrom(this@SourceThumbnailsBackstage)
        }
    }

    override val type: String
        get() = TYPE

    open class Builder : SourceThumbnails.Builder() {

        var image: URI? = null

        var orientation: SourceThumbnailOrientation? = null

        var gridCols: Int? = null

        var frame: SourceThumbnailSize? = null

        var interval: Double? = null

        var timeCodes: MutableList<Double> = mutableListOf()

        open fun applyFrom(source: SourceThumbnailsBackstage) {
            image = source.image
            orientation = source.orientation
            gridCols = source.gridCols
            frame = source.frame
            interval = source.interval
            timeCodes = source.timeCodes.toMutableList()
        }

        override fun build(): SourceThumbnailsBackstage = SourceThumbnailsBackstage(this)
    }

    companion object {
        const val TYPE = "backstage"

        private val DEFAULT_ORIENTATION = SourceThumbnailOrientation.GRID

        private const val DEFAULT_GRID_COLS = 1
    }
}
