package com.drabelix.player.base

/**
 * A marker event with no data: the current ad can be skipped.
 */
public class AdSkippableEvent : Event()
