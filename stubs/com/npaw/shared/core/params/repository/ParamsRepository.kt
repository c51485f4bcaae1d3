/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.shared.core.params.repository

/**
 * Gives the values of the named parameters, the given ones taking precedence.
 */
interface ParamsRepository {
    fun getParams(keys: List<String>, params: Map<String, String>): Map<String, String>
}
