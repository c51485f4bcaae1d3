package com.drabelix.player.base

/**
 * A marker event with no data: the video size changed.
 */
public class ResizeEvent : Event()
