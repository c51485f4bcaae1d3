/*
 * Wraps the thumbnail property from the base provider so that offline content loads thumbnails
 * through an authorized data source. The property is returned unwrapped when the source has no
 * offline content id, and null is returned when the base provider has no property.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.Source
import com.drabelix.player.base.impl.ThumbnailPropertyBase
import com.drabelix.player.base.impl.ThumbnailPropertyBitmapSizerDefault
import com.drabelix.player.base.impl.ThumbnailPropertyOffline
import com.drabelix.player.base.impl.ThumbnailPropertyProvider

open class ThumbnailPropertyProviderOffline(
  private val baseProvider: ThumbnailPropertyProvider,
  private val dataSourceFactory: AuthorizedDataSourceProvider
) : ThumbnailPropertyProvider {
  override fun build(source: Source): ThumbnailPropertyBase? {
    val property = baseProvider.build(source) ?: return null
    val dataSource = dataSourceFactory.buildDataSourceFactory(source.authorization)
    val contentId = source.offlineContentId
    if (contentId.isNullOrEmpty()) {
      return property
    }
    val loader = DefaultThumbnailsLoader(dataSource)
    return ThumbnailPropertyOffline(
      property,
      loader,
      ThumbnailPropertyBitmapSizerDefault,
    )
  }
}
