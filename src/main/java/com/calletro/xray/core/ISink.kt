/*
 * A sink receives events one at a time through log.
 */
package com.calletro.xray.core

/** Where X-Ray's log events go: the log, memory, a file, a remote console ... */
interface ISink {
    fun log(event: Event)
}
