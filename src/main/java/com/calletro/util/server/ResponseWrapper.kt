/*
 * Holds an HTTP response's status code, optional body and header map.
 */
package com.calletro.util.server

data class ResponseWrapper (var code: Int, var body: String?, var headers: Map<String, String?>)
