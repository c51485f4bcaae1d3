/*
 * Configures a fresh DownloadTask.Builder through the lambda and builds the task; Java sees it in
 * class OfflineServiceKt.
 */
@file:JvmName("OfflineServiceKt")

package com.drabelix.player.base

fun DownloadTask(block: DownloadTask.Builder.() -> Unit): DownloadTask =
    DownloadTask.Builder().apply(block).build()
