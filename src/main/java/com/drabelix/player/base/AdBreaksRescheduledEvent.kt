package com.drabelix.player.base

/**
 * A marker event with no data: the ad breaks were scheduled again.
 */
public class AdBreaksRescheduledEvent : Event()
