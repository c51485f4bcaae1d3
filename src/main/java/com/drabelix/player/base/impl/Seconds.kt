/*
 * Seconds is a Double, so fractional values such as 1.5 fit.
 */
package com.drabelix.player.base.impl

typealias Seconds = Double
