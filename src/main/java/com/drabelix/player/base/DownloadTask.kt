/*
 * Holds one download's content id, source, state, progress and failure as read-only values. They
 * are built only through Builder. build() passes the builder to the protected constructor, and
 * buildUpon() copies a task back into a fresh Builder so that a changed copy can be built.
 */
package com.drabelix.player.base

open class DownloadTask protected constructor(builder: Builder) {
    /**
     * A null contentId or source throws IllegalArgumentException during build(). The other fields
     * default to IDLE, 0.0 and null.
     */
    val contentId: String = builder.contentId ?: throw IllegalArgumentException("Missing contentId")
    val source: Source = builder.source ?: throw IllegalArgumentException("Missing source")
    val state: DownloadState = builder.state
    val progress: Double = builder.progress
    val failedReason: Exception? = builder.failedReason

    open fun buildUpon(): Builder = Builder().also { b ->
        b.applyFrom(this@DownloadTask)
    }

    open class Builder {
        var contentId: String? = null
        var source: Source? = null
        var state: DownloadState = DownloadState.IDLE
        var progress: Double = 0.0
        var failedReason: Exception? = null

        open fun applyFrom(original: DownloadTask) {
            contentId = original.contentId
            source = original.source
            state = original.state
            progress = original.progress
            failedReason = original.failedReason
        }

        open fun build(): DownloadTask {
            return DownloadTask(
                builder = this
            )
        }
    }

    override fun equals(other: Any?) =
        other is DownloadTask &&
            contentId == other.contentId && source == other.source && state == other.state && progress == other.progress && failedReason == other.failedReason

    /**
     * Hashing only contentId stays consistent with equals, because equal tasks always share it.
     */
    override fun hashCode() = contentId.hashCode()

    override fun toString() = "DownloadTask($contentId, ${source.url}, $state, $progress)"
}
