/*
 * Builds one shared Retrofit client for IZapp and uses it to request bucket activations with a pin
 * code. The service is created once, when the companion object is first used. The app info is read
 * lazily on the first activation, so the app context must be available by then. activateBucket
 * only builds the Call; the caller must execute or enqueue it.
 */
package com.calletro.plugin.xray.remoteprovision

import com.calletro.util.AppData
import com.calletro.util.AppContext
import com.calletro.util.OSUtil
import com.google.gson.GsonBuilder

import model.ActivationBody
import model.ActivationRequest
import model.ActivationResponse
import model.AppInfo

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RemoteBucket {

    companion object {

        private val zappService: IZapp = run {
            // Dates in request and response JSON are read and written with this pattern, which
            // carries no time zone.
            val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create()

            Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(AppData.getProperty("xray_bucket_url", IZapp.BUCKET_URL))
                .client(
                    OkHttpClient.Builder()
                        .build()
                )
                .build()
                .create(IZapp::class.java)
        }

        /**
         * Built once and reused by every later activation, so version data reflects the app at
         * first use.
         */
        private val appInfo: AppInfo by lazy { AppInfo(
            OSUtil.getPackageName(),
            OSUtil.getAppVersion(AppContext.get()),
            OSUtil.getAppVersionCode(AppContext.get()).toString()
        ) }

        @JvmStatic
        fun activateBucket(pinCode: String): Call<ActivationResponse> {
            return zappService.activateBucket(
                ActivationBody(
                    ActivationRequest(
                        AppData.getProperty("zappVersionId"),
                        appInfo,
                        pinCode
                    )
                )
            )
        }

    }

}
