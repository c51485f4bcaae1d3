package com.drabelix.player.base

/**
 * A marker event with no data: the volume or muted state changed.
 */
public class VolumeChangeEvent : Event()
