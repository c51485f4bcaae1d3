/*
 * Downloads React Native bundle text through a ContentService built in init and caches each bundle
 * as a file in the app's private files directory. fetchReactNativeBundle does the core work: it
 * turns a bundle URL into a file name, then fetches and writes the content on a GlobalScope
 * coroutine. It resumes the caller with that name, or with null on failure. The path methods turn
 * that result into success or error callbacks carrying the absolute file path, and their Async
 * variants start them on the main dispatcher. getExistingReactNativeBundlePath reads from the
 * cache first and downloads only when the file is missing.
 */
package com.calletro.reactnative.utils

import android.content.Context
import android.util.Log
import app.remote.network.di.RemoteModule
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BundleRepository(var context: Context) {
    var service: ContentService

    init {
        val remoteModule = RemoteModule(context)
        val retrofit = remoteModule
            .provideRetrofit()
        this.service = remoteModule.provideService(retrofit)
    }

    /**
     * Returns at once; inside one coroutine the types are handled one after another, and each
     * bundle download finishes before the next starts.
     */
    fun fetchAllReactNativeBundles() {
        GlobalScope.launch {
            for (type in Plugin.Type.values()) {
                fetchReactNativeBundlesByType(type)
            }
        }
    }

    /**
     * The continuation resumes exactly once, with the saved file name or, if the request or the
     * write throws, with null.
     */
    suspend fun fetchReactNativeBundle(bundleURL: String): String? =
        suspendCoroutine { cont ->
            mapToFileName(bundleURL)?.let {
                GlobalScope.launch {
                    try {
                        val string = service.getStringContent(bundleURL)
                        saveBundle(it, string)
                        cont.resume(it)
                    }
                    catch (e: Exception){
                        Log.e(this::class.java.simpleName, "Fetching " + bundleURL + " has failed sue to: " + e.localizedMessage)
                        cont.resume(null)
                    }
                }
            }
        }

    suspend fun fetchReactNativeBundlePath(
        bundleURL: String,
        success: (String) -> Unit,
        error: (Exception) -> Unit
    ) {
        val fetchBundle = GlobalScope.async {
            fetchReactNativeBundle(bundleURL)
        }
        val result = fetchBundle.await()
        // The path is rebuilt from the URL rather than from result; the !! holds because
        // mapToFileName returns null only for null input.
        result?.let { success(mapToLocalFilePath(mapToFileName(bundleURL)!!)) }
            ?: error(Exception("Could not download the bundle from " + bundleURL))
    }

    fun fetchReactNativeBundlePathAsync(
        bundleURL: String,
        success: (String) -> Unit,
        error: (Exception) -> Unit
    ) =

        GlobalScope.launch(Dispatchers.Main) {
            fetchReactNativeBundlePath(bundleURL, success, error)
        }

    suspend fun fetchReactNativeBundlesByType(type: Plugin.Type) {
        val plugins = PluginManager.getInstance().pluginsMap[type] ?: return

        // Bundles are fetched sequentially, and a failed one only logs and is skipped.
        val results = plugins.filter { it.isRNPlugin && it.reactBundleUrl != null }

        results.forEach { fetchReactNativeBundle(it.reactBundleUrl) }
    }

    suspend fun getExistingReactNativeBundlePath(
        bundleURL: String,
        success: (String) -> Unit,
        error: (Exception) -> Unit
    ) {
        // Any existing file is reused as is, with no check of its age or contents.
        if (isReactNativeBundleSaved(bundleURL)) {
            success(mapToLocalFilePath(mapToFileName(bundleURL)!!))
            return
        }

        val fetchBundle = GlobalScope.async {
            fetchReactNativeBundle(bundleURL)
        }
        val result = fetchBundle.await()
        result?.let { success(mapToLocalFilePath(mapToFileName(bundleURL)!!)) }
            ?: error(Exception("Could not download the bundle from " + bundleURL))
    }

    fun getExistingReactNativeBundlePathAsync(
        bundleURL: String,
        success: (String) -> Unit,
        error: (Exception) -> Unit
    ) =

        GlobalScope.launch(Dispatchers.Main) {
            getExistingReactNativeBundlePath(bundleURL, success, error)
        }

    fun isReactNativeBundleSaved(bundleURL: String): Boolean {
        val path = mapToFileName(bundleURL)?.let { mapToLocalFilePath(it) }
        val file = path?.let { File(it) }
        if (file != null && file.exists()) return true

        return false
    }

    fun mapToFileName(string: String?): String? {
        string?.let {
            val encoded = URLEncoder.encode(string, "UTF-8")
            return if (!encoded.endsWith(".js")) "$encoded.js" else encoded
        }
        return null
    }

    fun mapToLocalFilePath(string: String): String {
        return context.filesDir.path + "/" + string
    }

    @Throws(IOException::class)
    fun saveBundle(filename: String, stringToWrite: String) {
        val file = File(mapToLocalFilePath(filename))
        // Overwrites any earlier file of the same name; use closes the writer even when write
        // throws.
        file.bufferedWriter().use { out -> out.write(stringToWrite) }
    }
}
