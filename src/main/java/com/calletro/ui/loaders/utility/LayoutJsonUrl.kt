package com.calletro.ui.loaders.utility

/**
 * A null or empty customLayoutId falls back to the tablet or mobile default layout.
 */
class LayoutJsonUrl(
    val customLayoutId: String? = null
) : DownloadableJsonResourceUrlType()
