package com.drabelix.tvbridge.configuration

import android.content.Context

import com.google.gson.Gson

import java.io.InputStream
import java.io.InputStreamReader

/**
 * Location where we parse the `res/raw/configuration.json`
 */

object ConfigProvider {

    /**
     * We accept the context and the callback instance, this allows us to get a nice/smooth error message and display the alert any way we need
     */
    fun load(context: Context, callback: ConfigCallback) {
        // Check that we have the file with the configuration inside the project at all
        val resourceId: Int = context.resources.getIdentifier(
            "configuration",
            "raw", context.packageName
        )

        // If there is no configuration - we report the error
        if (resourceId == 0) {
            // getIdentifier returns 0 when no raw resource has this name, so the callback gets an
            // error and no config.
            callback.onConfigError("Configuration is missing @raw/configuration")
            return
        }

        // A Gson parse failure lands in the catch below as well, so malformed JSON also reaches
        // onConfigError.
        try {
            // Read the file
            val inputStream: InputStream = context.resources.openRawResource(resourceId)

            // Parse the json inside
            inputStream.use { inputStream ->
                val bridgeConfig = Gson().fromJson(
                    InputStreamReader(inputStream),
                    BridgeConfig::class.java
                )

                // And pass it forward
                callback.onConfigLoaded(bridgeConfig)
            }
        } catch (e: Exception) {
            // The stack trace is printed here because the callback only receives a fixed message.
            e.printStackTrace()

            // If we struggle to read the configuration file - we return the error
            callback.onConfigError("Failed to read the input stream")
        }

    }
}
