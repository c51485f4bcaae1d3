package com.drabelix.player.base

/**
 * A marker event with no data: the current ad was skipped.
 */
public class AdSkippedEvent : Event()
