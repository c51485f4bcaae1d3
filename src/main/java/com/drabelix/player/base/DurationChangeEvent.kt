package com.drabelix.player.base

/**
 * A marker event with no data: the duration changed.
 */
public class DurationChangeEvent : Event()
