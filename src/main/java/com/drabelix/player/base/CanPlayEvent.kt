package com.drabelix.player.base

/**
 * A marker event with no data: enough data to start playing.
 */
public class CanPlayEvent : Event()
