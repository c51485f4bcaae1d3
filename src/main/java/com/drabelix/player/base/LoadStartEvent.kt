package com.drabelix.player.base

/**
 * A marker event with no data: loading of the source began.
 */
public class LoadStartEvent : Event()
