package com.drabelix.player.base

/**
 * A marker event with no data: casting ended; named "castingended".
 */
public class CastingEnded : Event()
