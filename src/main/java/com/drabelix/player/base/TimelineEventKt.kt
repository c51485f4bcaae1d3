/*
 * Builder-based DSL helpers that create and copy timeline events, plus two merges that join
 * timelines and sort them by start. JvmName sets the class name Java callers use for these
 * top-level functions.
 */
@file:JvmName("TimelineEventKt")

package com.drabelix.player.base

fun SourceTimelineEvent(block: SourceTimelineEvent.Builder.() -> Unit) = SourceTimelineEvent.Builder().apply(block).build()
fun TimelineEvent(block: TimelineEvent.Builder.() -> Unit) = TimelineEvent.Builder().apply(block).build()

fun SourceTimelineEvent.buildUpon(block: SourceTimelineEvent.Builder.() -> Unit) = buildUpon().apply(block).build()
fun TimelineEvent.buildUpon(block: TimelineEvent.Builder.() -> Unit) = buildUpon().apply(block).build()

fun mergeTimelines(vararg timelines: List<TimelineEvent>) = mutableListOf<TimelineEvent>().apply {
    for (timeline in timelines) addAll(timeline)
    // Sorting is skipped for zero or one event; sortBy is stable, so events with equal starts keep
    // their input order.
    if (size > 1)
        sortBy(TimelineEvent::start)
}

/**
 * This timeline and the [others] merged, ordered by start.
 */
fun List<TimelineEvent>.mergeTimelines(vararg others: List<TimelineEvent>): List<TimelineEvent> =
    (this + others.flatMap { it }).sortedBy(TimelineEvent::start)
