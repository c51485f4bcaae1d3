/*
 * Guesses the typed value a string stands for. It tries Int, Double, Boolean, a non-empty
 * JSONArray and a non-empty JSONObject in that order, and returns the string itself when none fit.
 * Null or empty input yields null.
 */
package com.calletro.reactnative.utils

import android.annotation.SuppressLint
import android.util.Log

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StringMapper {
    @SuppressLint("LongLogTag")
    fun getRealTypeFromString(valueArg: String?): Any? {
        if (valueArg == null || valueArg.isEmpty()) {
            return null
        }

        // Check for Int value
        val intResult = valueArg.toIntOrNull()
        // Int is tried first, so "42" stays an Int, while "2147483648" overflows Int and falls
        // through to Double.
        if (intResult != null) {
            return intResult
        }

        // Check for Double value
        val doubleResult = valueArg.toDoubleOrNull()
        if (doubleResult != null) {
            return doubleResult
        }

        // Check for Boolean valueArg ('true' or 'false')
        if (valueArg.equals("true", ignoreCase = true) || valueArg.equals("false", ignoreCase = true)) {
            // Case is ignored on both checks, so "TRUE" gives true.
            return valueArg.toBoolean()
        }

        //Check if the string value is a JSONArray
        var jsonStringResult: Any? = null

        try {
            val jsonArray = JSONArray(valueArg)
            // An empty array "[]" is not returned here; it then fails to parse as a JSONObject and
            // comes back as the original string.
            if (jsonArray.length() > 0) {
                jsonStringResult = jsonArray
            }
            if (jsonStringResult != null) {
                return jsonStringResult
            }
        } catch (e: JSONException) {
            Log.i(
                "ReactNativePluginBridge",
                "Value $valueArg is not a JSONArray"
            )
        }

        try {
            val jsonObject = JSONObject(valueArg)
            if (jsonObject.length() > 0) {
                jsonStringResult = jsonObject
            }
            if(jsonStringResult != null) {
                return jsonStringResult
            }
        } catch (e: JSONException) {
            Log.i(
                "ReactNativePluginBridge",
                "Value $valueArg is not a JSONObject"
            )
        }

        // Reached by plain text and by "[]" or "{}", which come back unchanged as strings.
        return valueArg
    }
}
