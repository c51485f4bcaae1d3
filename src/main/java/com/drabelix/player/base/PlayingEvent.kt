package com.drabelix.player.base

/**
 * A marker event with no data: playback is running.
 */
public class PlayingEvent : Event()
