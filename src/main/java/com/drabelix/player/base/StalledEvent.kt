package com.drabelix.player.base

/**
 * A marker event with no data: loading is stuck.
 */
public class StalledEvent : Event()
