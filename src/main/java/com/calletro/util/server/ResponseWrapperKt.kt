@file:JvmName("ResponseWrapperKt")

package com.calletro.util.server

private const val ETAG_HEADER = "etag"

/**
 * The lookup is case-sensitive, so only the exact lowercase "etag" key is found.
 */
val ResponseWrapper.etag : String?
    get() = if (headers.containsKey(ETAG_HEADER)) headers[ETAG_HEADER] else null

/**
 * 304 Not Modified means the cached copy is still valid and the body may be empty.
 */
val ResponseWrapper.isNonModified
    get() = code == 304
