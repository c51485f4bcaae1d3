/*
 * Retrofit service that posts a bucket activation body and parses the reply as an
 * ActivationResponse.
 */
package com.calletro.plugin.xray.remoteprovision

import model.ActivationBody
import model.ActivationResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface IZapp {

    @POST("bucket_activations")
    fun activateBucket(@Body body: ActivationBody) : Call<ActivationResponse>

    companion object {
        // Passed to AppData.getProperty as the fallback for the xray_bucket_url property.
        const val BUCKET_URL = "https://provisioning.example/api/v1/apps/"
    }

}
