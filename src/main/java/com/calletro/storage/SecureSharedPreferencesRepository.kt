/*
 * Keeps namespaces in encrypted SharedPreferences. It reuses the base class's caching, registry
 * and change events, and changes only how files are named and opened. The "secure_" prefix and a
 * separate registry file keep these files apart from the plain repository's files.
 */
package com.calletro.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.calletro.storage.api.Storages

open class SecureSharedPreferencesRepository(context: Context) : SharedPreferencesRepositoryBase(context) {

	companion object {
		private const val TAG = "SecureSharedPreferencesRepository"
	}

	/**
	 * Lazy, so the key is built on the first file open, which happens after construction.
	 */
	private val masterKeyAlias by lazy {
		MasterKey.Builder(context, TAG)
			.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
			.build()
	}

	override val registryName: String
		get() = "secure_namespace_registry"

	override val storageType: Storages.StorageType
		get() = Storages.StorageType.secure

	override fun getFileName(namespace: String): String {
		return "secure_${super.getFileName(namespace)}"
	}

	/**
	 * AES256_SIV encrypts keys deterministically, so the same key always maps to the same stored
	 * entry and lookups still work. Values use AES256_GCM.
	 */
	override fun getPreferences(file: String): SharedPreferences {
		return EncryptedSharedPreferences.create(
			context,
			file,
			masterKeyAlias,
			EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
			EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
		)
	}
}
