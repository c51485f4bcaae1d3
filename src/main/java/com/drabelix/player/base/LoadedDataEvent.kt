package com.drabelix.player.base

/**
 * A marker event with no data: the frame at the current position is loaded.
 */
public class LoadedDataEvent : Event()
