/*
 * Extension that passes the receiver string and two lambdas to Request, wrapping them in anonymous
 * Listener and Error objects whose call methods forward values unchanged.
 */
package com.calletro.reactnative.utils

import g.a.a.b as Error
import g.a.a.c_2 as Listener
import g.a.a.f.b as Request

fun String.request(success: (response: String) -> Unit, error: (response: java.lang.Exception) -> Unit): Request {
        return Request(this, object : Listener<String> {
            override fun call(response: String) {
                success(response)
            }
        }, object : Error {
            override fun call(response: Exception) {
                error(response)
            }
        })
}
