/*
 * Closed set of JSON resource kinds that JsonResourceUrlBuilder matches exhaustively to build
 * URLs.
 */
package com.calletro.ui.loaders.utility

sealed class DownloadableJsonResourceUrlType
