/*
 * Higher numbers are more severe: verbose is 0 and error is 4.
 */
package com.calletro.xray.core

/** Event levels, lowest first; [level] is the position in this order. */
enum class LogLevel(val level: Int) {
    verbose(0),
    debug(1),
    info(2),
    warning(3),
    error(4)
}
