/*
 * Persists string values in one app-private SharedPreferences file shared by every instance.
 * Writes go through apply(), so they are queued asynchronously while reads return the in-memory
 * value at once.
 */
package com.drabelix.tvbridge.global.utils

import android.content.Context
import android.content.SharedPreferences

class LocalStorage(context: Context) {

    companion object {
        private const val SHARED_PREFERENCES = "com.drabelix.tvbridge"
    }

    /**
     * Taking applicationContext keeps an Activity context from being held for the lifetime of this
     * object.
     */
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Stores any string under the key; apply() returns before the write reaches disk.
     */
    fun saveCookieJson(key: String?, value: String?) {
        val editor = preferences.edit()
        editor.putString(key, value)
        editor.apply()
    }


    fun getFromLocalStorage(key: String?): String? {
        // Returns null when the key has never been stored or has been removed.
        return preferences.getString(key, null as String?)
    }


    fun removeFromLocalStorage(key: String?) {
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }
}
