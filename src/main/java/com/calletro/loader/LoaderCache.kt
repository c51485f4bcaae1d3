/*
 * Caches text fetched from URLs in LocalStorage under one namespace, keyed by a caller key and
 * revalidated by etag. fetch looks up the stored entry, drops it if it was stored for another URL,
 * and skips the network only when the in-memory cacheIndex holds the same etag; otherwise it sends
 * If-None-Match and keeps the stored value on a not-modified response. cache and remove update
 * storage and cacheIndex together under a lock on cacheIndex, and initialize empties only the
 * index.
 */
package com.calletro.loader

import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.server.ConnectionManager
import com.calletro.util.server.getEtag
import com.calletro.util.server.isNonModified
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class LoaderCache(private val namespace: String) {

    /**
     * Maps key to the etag written by cache since the last initialize; it is never loaded from
     * storage, so entries from earlier sessions are always revalidated before use.
     */
    private val cacheIndex = mutableMapOf<String, String>()

    /**
     * Shape of the JSON written by cache; url is null for entries cached without a URL.
     */
    data class CachedEntry(
        @SerializedName("value") val value: String,
        @SerializedName("etag") val etag: String,
        @SerializedName("date") val date: Long,
        @SerializedName("url") val url: String?
    )

    /**
     * takenFromCache is true both for an index hit and for a not-modified response; etag is null
     * when the response carried none.
     */
    data class FetchResult(
        @SerializedName("value") val value: String,
        @SerializedName("etag") val etag: String?,
        @SerializedName("takenFromCache") val takenFromCache: Boolean,
    )

    /**
     * Stored entries survive, but with the index empty every following fetch revalidates them with
     * the server.
     */
    fun initialize() {
        synchronized(this@LoaderCache.cacheIndex) {
            cacheIndex.clear()
        }
    }

    companion object {
        private const val TAG = "LoaderCache"
        private const val defaultNamespace = "loader_cache"
        /**
         * Shared instance for the default namespace; an instance made with another namespace has
         * its own storage space and its own index.
         */
        private val default: LoaderCache = LoaderCache(defaultNamespace)
        fun getDefault() = default

        private val gson = Gson()
    }

    /**
     * Saves data to LocalStorage if both body and etag are not empty
     */
    private fun cacheIfNotEmpty(key: String, body: String?, etag: String?, url: String?) {
        // On a missing body or etag nothing is written, so any previous entry and its index etag
        // stay as they were.
        if (body.isNullOrEmpty()) {
            APLogger.warn(TAG, "Trying to cache data with missing body key $key url $url")
        } else if (etag.isNullOrEmpty()) {
            APLogger.warn(TAG, "Trying to cache data with missing etag key $key url $url")
        } else {
            cache(key, body, etag, url)
        }
    }

    /**
     * Gets the previously cached entry if it was stored for the same url.
     * An entry stored for another url is removed.
     *
     * @return cached entry or null if cache not exists or the url has changed
     */
    private fun getCachedUrl(key: String, url: String): CachedEntry? {
        var record = getCached(key)
        if (record == null) {
            return null
        } else if (record.url != url) {
            APLogger.debug(TAG, "Source url for $key has changed, removing cached value")
            remove(key)
            record = null
        }
        return record
    }

    fun cache(key: String, value: String, etag: String, url: String? = null) {
        val json = JSONObject()
            .put("value", value)
            .put("etag", etag)
            .put("date", System.currentTimeMillis())

        // Leaving url out makes it read back as null in getCached.
        if (url != null) {
            json.put("url", url)
        }

        // Storage and index change under one lock so a concurrent remove cannot fall between the
        // two writes.
        synchronized(cacheIndex) {
            LocalStorage.set(key, json.toString(), namespace)
            cacheIndex.put(key, etag)
        }

        APLogger.debug(TAG, "Cached $key with etag $etag")

    }

    /**
     * Fetches data from remote url with ConnectionManager, and stores it in LoaderCache when a key is given
     */
    fun fetch(url: String, key: String? = null): FetchResult {
        // Without a key nothing is read or stored; a null body becomes an empty string.
        if (key == null) {
            val response = ConnectionManager.doGetFullResponse(url, null)
            val value = response.body ?: ""
            val etag = response.getEtag()

            return FetchResult(value, etag, false)
        }

        val cachedEntry = getCachedUrl(key, url)

        if (cachedEntry == null) {
            val fetched = ConnectionManager.doGetFullResponse(url, null)

            cacheIfNotEmpty(key, fetched.body, fetched.getEtag(), url)

            val value = fetched.body ?: ""
            val etag = fetched.getEtag()

            return FetchResult(value, etag, false)
        } else {
            // Example: cache wrote etag "a" for this key, so the index and the stored entry both
            // hold "a" and the stored value returns with no request; after initialize the index
            // gives null, which differs from "a", so the conditional request below is made.
            val etag = synchronized(cacheIndex) { cacheIndex[key] }
            if (etag == cachedEntry.etag) {
                APLogger.debug(TAG, "Value of $key etag ${cachedEntry.etag} was taken from cache")

                return FetchResult(cachedEntry.value, cachedEntry.etag, true)
            } else {
                val headers = hashMapOf(Pair("If-None-Match", cachedEntry.etag))
                val response = ConnectionManager.doGetFullResponse(url, headers)
                // The index is not updated on a not-modified reply, so later fetches of this key
                // keep revalidating until cache writes it again.
                if (response.isNonModified()) {
                    return FetchResult(cachedEntry.value, cachedEntry.etag, true)
                }

                cacheIfNotEmpty(key, response.body, response.getEtag(), url)

                val value = response.body ?: ""
                val etag = response.getEtag()

                return FetchResult(value, etag, false)
            }
        }
    }

    /*
     * Return cached entry
     */
    fun getCached(key: String): CachedEntry? {
        // A missing record yields null; a record that fails to parse is deleted so it is not read
        // again.
        val record = LocalStorage.get(key, namespace) ?: return null
        try {
            // Only JsonParseException is caught, which covers Gson's syntax errors; other
            // exceptions pass to the caller.
            return gson.fromJson(record, CachedEntry::class.java)
        } catch (ex: JsonParseException) {
            APLogger.error(TAG, "Failed to restore cached $key", ex)
            remove(key)
            return null
        }
    }

    /**
     * Removes cache value with given key
     *
     */
    fun remove(key: String) {
        // Removing a key that is not stored still runs both removals and logs.
        synchronized(cacheIndex) {
            LocalStorage.remove(key, namespace)
            cacheIndex.remove(key)
        }
        APLogger.debug(TAG, "Value $key was removed from cache")
    }
}
