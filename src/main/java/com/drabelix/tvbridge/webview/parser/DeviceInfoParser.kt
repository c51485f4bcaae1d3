/*
 * Builds a JSON string describing the device's maker, model and Android release from Build fields.
 */
package com.drabelix.tvbridge.webview.parser

import android.os.Build
import org.json.JSONException
import org.json.JSONObject

object DeviceInfoParser {
    fun getDeviceInfoParsed(): String {
        val deviceInfoParsed = JSONObject()
        try {
            deviceInfoParsed.put("deviceBrand", Build.MANUFACTURER)  // e.g: google
            deviceInfoParsed.put("deviceModel", Build.MODEL)         // e.g: Android TV
            deviceInfoParsed.put("osVersion", Build.VERSION.RELEASE) // e.g: 9 (API 28)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return deviceInfoParsed.toString()
    }
}
