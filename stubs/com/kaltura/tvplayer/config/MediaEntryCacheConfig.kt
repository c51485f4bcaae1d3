/* Stand-in for Kaltura's player SDK (see tvplayer/KalturaPlayer.kt): whether loaded entries are cached. */
package com.kaltura.tvplayer.config

class MediaEntryCacheConfig(val allowMediaEntryCaching: Boolean)
