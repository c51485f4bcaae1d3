package com.drabelix.player.base

/**
 * A marker event with no data: an ad started.
 */
public class AdStartedEvent : Event()
