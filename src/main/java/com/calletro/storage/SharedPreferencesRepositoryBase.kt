/*
 * Implements StorageRepository with one SharedPreferences file per namespace. Subclasses choose
 * how a file is opened, the registry file's name and the storage type reported in events. Every
 * stored namespace file holds the marker key ".namespace" with the namespace name as its value.
 * The marker separates stored namespaces from files that were merely opened, and lets the change
 * listener map a file back to its namespace. Opened files are cached in a map guarded by
 * synchronized blocks on that map. The registry file maps each namespace to its file name. Changes
 * to cached files are posted as StorageEvents.
 */
package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Build
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.StorageEvents
import digest.HashUtils

abstract class SharedPreferencesRepositoryBase(val context: Context) : StorageRepository, OnSharedPreferenceChangeListener {

	companion object {
		private const val TAG = "SharedPreferencesRepositoryBase"
		private const val NAMESPACE_NAME_TAG = ".namespace"
	}

	private val namespaces = HashMap<String, SharedPreferences>()

	abstract val registryName: String

	/**
	 * Lazy, so the abstract getPreferences is not called during base construction, before subclass
	 * state such as a key exists.
	 */
	private val registry by lazy {
		getPreferences(registryName)
	}

	abstract fun getPreferences(file: String): SharedPreferences

	abstract val storageType: Storages.StorageType

	private fun getExistingNamespace(namespace: String): SharedPreferences? {
		synchronized(namespaces) {
			var nameSpaceSharedPreference = namespaces[namespace]
			// On a cache miss the file is opened, but it is cached only if it has the marker. A
			// namespace that was never stored is reopened on every call and returns null.
			if (nameSpaceSharedPreference == null) {
				nameSpaceSharedPreference = getPreferences(getFileName(namespace))
				// If it was stored then it must contain this marker.
				if (!nameSpaceSharedPreference.contains(NAMESPACE_NAME_TAG)) {
					// Not stored, don't cache
					return null
				}
				namespaces[namespace] = nameSpaceSharedPreference
				nameSpaceSharedPreference.registerOnSharedPreferenceChangeListener(this)
			}
			return nameSpaceSharedPreference
		}
	}

	/**
	 * Reflects the registry contents and the namespaces opened since construction.
	 */
	override fun getNamespaces() = synchronized(namespaces) {
		(namespaces.keys + registry.all.keys).toList()
	}

	/**
	 * Writes the marker and registry entry only for a file that lacks the marker. These writes use
	 * apply, so they are asynchronous but visible in memory at once.
	 */
	fun getOrCreateNamespace(namespace: String): SharedPreferences {
		synchronized(namespaces) {
			var nameSpaceSharedPreference = namespaces[namespace]
			if (nameSpaceSharedPreference == null) {
				val fileName = getFileName(namespace)
				nameSpaceSharedPreference = getPreferences(fileName)
				// Add marker so the file is recognized as a stored namespace
				if (!nameSpaceSharedPreference.contains(NAMESPACE_NAME_TAG)) {
					nameSpaceSharedPreference.edit().putString(NAMESPACE_NAME_TAG, namespace).apply()
					registry.edit().putString(namespace, fileName).apply()
				}
				namespaces[namespace] = nameSpaceSharedPreference
				// The listener is registered for files opened through this path and through
				// getExistingNamespace.
				nameSpaceSharedPreference.registerOnSharedPreferenceChangeListener(this)
			}
			return nameSpaceSharedPreference
		}
	}

	open fun getFileName(namespace: String): String {
		// An MD5 of the name gives a filesystem-safe file name, e.g. "calletro.v2" becomes a
		// 32-character hex string.
		return HashUtils.md5(namespace)
	}

	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
		// clear() on API 30+ reports a null key: no single key changed.
		key ?: return
		// Files without the marker are ignored.
		val namespace = sharedPreferences.getString(NAMESPACE_NAME_TAG, null)
		namespace?.let { ns ->
			if (sharedPreferences.contains(key)) {
				StorageEvents.postKeyChanged(key, ns, storageType, sharedPreferences.getString(key, null)!!)
			} else {
				StorageEvents.postKeyRemoved(key, ns, storageType)
			}
		}
	}

	/**
	 * The namespace is removed from the cache and registry before its file goes. On API 24 and
	 * later the file is deleted. Earlier, a stored file is cleared instead, and losing its marker
	 * makes it read as not stored. The removal event is posted even when the namespace never
	 * existed.
	 */
	override fun removeNamespace(namespace: String) {
		synchronized(namespaces) {
			namespaces.remove(namespace)
			registry.edit().remove(namespace).apply()
			val fileName = getFileName(namespace)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				context.deleteSharedPreferences(fileName)
			} else {
				getPreferences(fileName).also {
					if (it.contains(NAMESPACE_NAME_TAG)) {
						it.edit().clear().apply()
					}
				}
			}
			StorageEvents.postNamespaceRemoved(namespace, storageType)
		}
	}

	override fun set(key: String, value: String?, namespace: String) {
		getOrCreateNamespace(namespace).edit().putString(key, value).apply()
	}

	override fun set(pairs: Map<String, String?>, namespace: String) {
		getOrCreateNamespace(namespace).also {
			val editor = it.edit()
			// All pairs go out in one apply. A null value removes its key.
			pairs.forEach { (key, value) -> editor.putString(key, value) }
			editor.apply()
		}
	}

	override fun remove(key: String, namespace: String) {
		getOrCreateNamespace(namespace).edit().remove(key).apply()
	}

	/**
	 * Even a read goes through getOrCreateNamespace, so asking for a missing namespace creates it,
	 * with a marker and a registry entry.
	 */
	override fun get(key: String, namespace: String): String? {
		return getOrCreateNamespace(namespace).getString(key, null)
	}

	/**
	 * Unlike get, this does not create the namespace. It returns null for one that was never
	 * stored, and the returned map includes the ".namespace" marker entry.
	 */
	override fun getNamespace(namespace: String) = getExistingNamespace(namespace)?.all
}
