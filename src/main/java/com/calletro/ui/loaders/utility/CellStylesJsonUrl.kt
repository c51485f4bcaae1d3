/*
 * Requests the cell styles JSON, optionally for a caller-chosen layout id.
 */
package com.calletro.ui.loaders.utility

class CellStylesJsonUrl(
    val customLayoutId: String? = null
) : DownloadableJsonResourceUrlType()
