package com.drabelix.player.base

/**
 * A marker event with no data: the playback rate changed.
 */
public class RateChangeEvent : Event()
