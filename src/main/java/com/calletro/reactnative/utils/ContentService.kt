/*
 * Retrofit service that downloads the body at a full URL as a String.
 */
package com.calletro.reactnative.utils

import retrofit2.http.GET
import retrofit2.http.Url

interface ContentService {
    @GET
    suspend fun getStringContent(@Url url: String): String
}
