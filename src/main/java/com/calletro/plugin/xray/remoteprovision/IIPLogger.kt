/*
 * Retrofit service that posts a list of events in one request body and reads the reply as a
 * string.
 */
package com.calletro.plugin.xray.remoteprovision

import com.calletro.xray.core.Event

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IIPLogger {

    @POST("postBatchEvents")
    fun logBatch(@Body events: List<Event>): Call<String>

}
