/*
 * Ad is an immutable snapshot of one advertisement that can only be created through its nested
 * Builder. build passes the builder to the protected constructor, which copies each mutable
 * builder field into a read-only property. buildUpon runs the reverse path: applyFrom copies every
 * property back into a fresh Builder, so an edited copy can be built.
 */
package com.drabelix.player.base

import java.net.URI

open class Ad protected constructor(builder:Builder )  {

  val adBreakIndex:Int  = builder.adBreakIndex
  val adPosition:Int  = builder.adPosition
  val title:String?  = builder.title
  val description:String?  = builder.description
  val duration:Double  = builder.duration
  val skipOffset:Double?  = builder.skipOffset
  val clickLink:URI?  = builder.clickLink
  val inStreamAdvertisement:Boolean  = builder.inStreamAdvertisement
  val embeddedUi:Boolean  = builder.embeddedUi

  /**
   * Subclasses override this, because the base version always returns a plain Builder whose build
   * yields an Ad.
   */
  open fun buildUpon(): Builder {
    val builder = Builder()
    builder.applyFrom(this)
    return builder
  }

  /**
   * Only adPosition is hashed. Equal ads always share it, so this stays consistent with equals.
   */
  override fun hashCode(): Int {
    return this.adPosition
  }

  override fun equals(other:Any? ):Boolean {
    if (other is Ad ) {
      return this.adBreakIndex == other.adBreakIndex && this.adPosition == other.adPosition && this.title == other.title && this.description == other.description && this.duration == other.duration && this.skipOffset == other.skipOffset && this.clickLink == other.clickLink && this.inStreamAdvertisement == other.inStreamAdvertisement && this.embeddedUi == other.embeddedUi
    }
    else {
      return false
    }
  }

  @Suppress("LeakingThis")
  open class Builder {

    var adBreakIndex:Int  = 0
    var adPosition:Int  = 0
    var title:String?  = null
    var description:String?  = null
    var duration:Double  = 0.0
    var skipOffset:Double?  = null
    var clickLink:URI?  = null
    var inStreamAdvertisement:Boolean  = false
    var embeddedUi:Boolean  = false

    open fun build():Ad {
      return Ad(this )
    }

    /**
     * A field added to Ad must also be copied here and compared in equals.
     */
    open fun applyFrom(source:Ad) {
      this.adBreakIndex = source.adBreakIndex
      this.adPosition = source.adPosition
      this.title = source.title
      this.description = source.description
      this.duration = source.duration
      this.skipOffset = source.skipOffset
      this.clickLink = source.clickLink
      this.inStreamAdvertisement = source.inStreamAdvertisement
      this.embeddedUi = source.embeddedUi
    }
  }
}
