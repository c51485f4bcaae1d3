/*
 * Stores namespaces in plain private SharedPreferences files. Construction first moves any data
 * from the legacy "zapp" file, where each entry's key is a namespace and its value is a JSON
 * object string. Each namespace is written through getOrCreateNamespace, so it gets its marker and
 * registry entry like any new namespace.
 */
package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import com.google.gson.Gson
import com.google.gson.JsonObject

class SharedPreferencesRepository(context: Context) : SharedPreferencesRepositoryBase(context) {

	companion object {
		private const val TAG = "SharedPreferencesRepository"
	}

	override val registryName: String
		get() = "namespace_registry"

	override val storageType: Storages.StorageType
		get() = Storages.StorageType.local

	override fun getPreferences(file: String): SharedPreferences =
		context.getSharedPreferences(file, Context.MODE_PRIVATE)

	/**
	 * This runs after the base class has initialised, so the namespaces map and lazy registry used
	 * by getOrCreateNamespace already exist.
	 */
	init {
		migrate()
	}

	// Moves JSON-encoded namespaces from the legacy "zapp" file into per-namespace files
	private fun migrate() {
		val sharedPreferences = getPreferences("zapp")
		// Is there anything to migrate?
		if (sharedPreferences.all.isEmpty()) {
			return
		}
		sharedPreferences.all.forEach { entry ->
			val namespace = entry.key
			val content = entry.value
			// Entries that are not strings are skipped, but the clear below still drops them.
			if (content is String) {
				try {
					APLogger.debug(TAG, "Migrating namespace $namespace")
					val namespacePreferences = getOrCreateNamespace(namespace)
					val editor = namespacePreferences.edit()
					val gson = Gson()
					val json = gson.fromJson(content, JsonObject::class.java)
					json.entrySet().forEach {
						// If a value is not a JSON primitive, asString throws. The editor is then
						// never applied, so none of that namespace's keys are written, although
						// its marker and registry entry already are.
						editor.putString(it.key, it.value.asString)
					}
					editor.apply()
				} catch (e: Exception) {
					APLogger.error(TAG, "Failed to migrate namespace $namespace", e)
					e.printStackTrace()
				}
			}
		}
		// The file is cleared whether or not every namespace migrated, so each piece of legacy
		// content is processed once.
		sharedPreferences.edit().clear().apply()
		// deleteSharedPreferences exists from API 24. On older devices an empty file stays behind,
		// and the isEmpty check makes later runs return at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			context.deleteSharedPreferences("zapp")
		}
	}
}
