package com.drabelix.player.base

/**
 * A marker event with no data: playback was asked to start.
 */
public class PlayEvent : Event()
