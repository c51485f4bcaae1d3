package com.drabelix.player.base

/**
 * A marker event with no data: loading was suspended.
 */
public class SuspendEvent : Event()
