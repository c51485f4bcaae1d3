package com.drabelix.player.base

/**
 * A marker event with no data: an ad break ended.
 */
public class AdBreakEndedEvent : Event()
