package com.drabelix.player.base

/**
 * A marker event with no data: more data was loaded.
 */
public class ProgressEvent : Event()
