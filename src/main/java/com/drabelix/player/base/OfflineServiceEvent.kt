/*
 * Event that bundles download tasks, a list of integer indices and further Event objects.
 */
package com.drabelix.player.base

data class OfflineServiceEvent(
    val downloads: List<DownloadTask>,
    val updatedIndices: List<Int>,
    val extraChanges: List<Event>
) : Event()
