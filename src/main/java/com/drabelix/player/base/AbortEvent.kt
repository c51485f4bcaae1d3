package com.drabelix.player.base

/**
 * A marker event with no data: loading stopped before the whole source was loaded.
 */
public class AbortEvent : Event()
