package com.drabelix.player.base

/**
 * A marker event with no data: casting began; named "castingstarted".
 */
public class CastingStarted : Event()
