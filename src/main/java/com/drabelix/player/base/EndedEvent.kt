package com.drabelix.player.base

/**
 * A marker event with no data: playback reached the end.
 */
public class EndedEvent : Event()
