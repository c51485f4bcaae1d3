package com.drabelix.player.base

/**
 * A marker event with no data: playback stopped for lack of data.
 */
public class WaitingEvent : Event()
