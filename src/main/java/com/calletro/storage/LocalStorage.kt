/*
 * Routes key-value storage calls to one of two repositories given to init: a plain one and an
 * optional secure one. Every call is null-safe, so before init, or when no secure repository was
 * given, reads return null, writes and removals do nothing, and the namespace-list calls return an
 * empty list. Each call uses the namespace "calletro.v2" unless one is passed, and @JvmOverloads
 * gives Java callers the shorter overloads.
 */
package com.calletro.storage

object LocalStorage {

	/**
	 * Public and mutable, so callers can swap the plain repository directly without going through
	 * init.
	 */
	var storageRepository: StorageRepository? = null
	private var secureStorageRepository: StorageRepository? = null

	@JvmOverloads
	fun init(
		repository: StorageRepository,
		secureStorageRepository: StorageRepository? = null
	) {
		this.storageRepository = repository
		// Calling init again replaces both repositories, and omitting the secure one clears any
		// secure repository set earlier.
		this.secureStorageRepository = secureStorageRepository
	}

	// Local Storage
	@JvmOverloads
	fun remove(key: String, namespace: String = "calletro.v2") =
		storageRepository?.remove(key, namespace)

	@JvmOverloads
	fun removeNamespace(namespace: String = "calletro.v2") =
		storageRepository?.removeNamespace(namespace)

	@JvmOverloads
	fun set(key: String, value: String?, namespace: String = "calletro.v2") =
		storageRepository?.set(key, value, namespace)

	@JvmOverloads
	fun set(pairs: Map<String, String?>, namespace: String = "calletro.v2") =
		storageRepository?.set(pairs, namespace)

	@JvmOverloads
	fun get(key: String, namespace: String = "calletro.v2") =
		storageRepository?.get(key, namespace)

	@JvmOverloads
	fun getNamespace(namespace: String = "calletro.v2") =
		storageRepository?.getNamespace(namespace)

	/**
	 * The elvis fallback gives an empty list rather than null when init has not run.
	 */
	fun getNamespaces() =
		storageRepository?.getNamespaces() ?: emptyList()

	// Secure Storage
	@JvmOverloads
	fun removeSecure(key: String, namespace: String = "calletro.v2") =
		secureStorageRepository?.remove(key, namespace)

	@JvmOverloads
	fun removeSecureNamespace(namespace: String = "calletro.v2") =
		secureStorageRepository?.removeNamespace(namespace)

	@JvmOverloads
	fun setSecure(key: String, value: String?, namespace: String = "calletro.v2") =
		secureStorageRepository?.set(key, value, namespace)

	@JvmOverloads
	fun setSecure(pairs: Map<String, String?>, namespace: String = "calletro.v2") =
		secureStorageRepository?.set(pairs, namespace)

	@JvmOverloads
	fun getSecure(key: String, namespace: String = "calletro.v2") =
		secureStorageRepository?.get(key, namespace)

	@JvmOverloads
	fun getSecureNamespace(namespace: String = "calletro.v2") =
		secureStorageRepository?.getNamespace(namespace)

	fun getSecureNamespaces() =
		secureStorageRepository?.getNamespaces() ?: emptyList()
}
