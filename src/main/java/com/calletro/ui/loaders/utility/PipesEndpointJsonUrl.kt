package com.calletro.ui.loaders.utility

/**
 * The pipes endpoints file, which is the same for every layout.
 */
class PipesEndpointJsonUrl : DownloadableJsonResourceUrlType()
