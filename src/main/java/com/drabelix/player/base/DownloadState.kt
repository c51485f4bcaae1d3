/*
 * Five download states, listed here with no transitions between them defined.
 */
package com.drabelix.player.base

enum class DownloadState {
    IDLE,
    IN_PROGRESS,
    COMPLETED,
    FAILED,
    CANCELLED
}
