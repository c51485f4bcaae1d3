/*
 * Event with no payload; as a plain class, instances compare by identity.
 */
package com.drabelix.player.base

public class SeekedEvent : Event()
