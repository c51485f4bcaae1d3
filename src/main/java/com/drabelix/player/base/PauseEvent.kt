package com.drabelix.player.base

/**
 * A marker event with no data: playback was paused.
 */
public class PauseEvent : Event()
