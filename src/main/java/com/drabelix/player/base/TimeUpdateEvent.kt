package com.drabelix.player.base

/**
 * A marker event with no data: the current time changed.
 */
public class TimeUpdateEvent : Event()
