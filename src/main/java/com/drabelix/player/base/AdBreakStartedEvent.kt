package com.drabelix.player.base

/**
 * A marker event with no data: an ad break started.
 */
public class AdBreakStartedEvent : Event()
