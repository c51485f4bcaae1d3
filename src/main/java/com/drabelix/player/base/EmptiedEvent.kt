package com.drabelix.player.base

/**
 * A marker event with no data: the source was unloaded.
 */
public class EmptiedEvent : Event()
