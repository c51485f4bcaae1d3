package com.drabelix.player.base

/**
 * A marker event with no data: enough data to play to the end without waiting.
 */
public class CanPlayThroughEvent : Event()
