@file:JvmName("ResponseWrapperKt")

package com.calletro.util.server

private const val ETAG_HEADER = "etag"

/**
 * Header names are case-insensitive, so "ETag" is found like "etag".
 */
fun ResponseWrapper.getEtag(): String? = headers.entries.firstOrNull { it.key.equals(ETAG_HEADER, ignoreCase = true) }?.value

/**
 * 304 Not Modified means the cached copy is still valid and the body may be empty.
 */
fun ResponseWrapper.isNonModified() = code == 304
