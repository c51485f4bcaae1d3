/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.core.util.extensions

object Log {
    enum class Level { SILENT, ERROR, WARNING, NOTICE, DEBUG, VERBOSE }
}
