package com.drabelix.player.base

/**
 * Helper class to collect all event listeners that can be closed together
 */
class EventListenerDispose: AutoCloseable {
    /**
     * Not synchronized, so add and close are expected on one thread.
     */
    private val closeables = ArrayList<AutoCloseable>()

    fun add(dispose: AutoCloseable) {
        closeables.add(dispose)
    }

    operator fun plusAssign(dispose: AutoCloseable) { add(dispose) }

    /**
     * Closes all collected listeners and forgets them
     */
    override fun close() {
        for (closeable in closeables) {
            // If one close throws, the remaining closeables are skipped and the list is not
            // cleared.
            closeable.close()
        }
        closeables.clear()
    }

    operator fun invoke() = close()
}
