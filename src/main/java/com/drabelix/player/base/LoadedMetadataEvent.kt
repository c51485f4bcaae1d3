package com.drabelix.player.base

/**
 * A marker event with no data: duration and dimensions are known.
 */
public class LoadedMetadataEvent : Event()
