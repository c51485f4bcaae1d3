/*
 * AdBreak is an immutable description of one ad break, built through its nested Builder. buildUpon
 * uses applyFrom to copy all three values back into a fresh Builder for editing.
 */
package com.drabelix.player.base

open class AdBreak protected constructor(builder:Builder )  {

  val adBreakOffset:Double  = builder.adBreakOffset
  val adBreakIndex:Int  = builder.adBreakIndex
  val totalAds:Int  = builder.totalAds

  open fun buildUpon(): Builder {
    val builder = Builder()
    builder.applyFrom(this)
    return builder
  }

  /**
   * Hashes adBreakIndex alone, which equal breaks always share, so hashCode stays consistent with
   * equals.
   */
  override fun hashCode(): Int {
    return this.adBreakIndex
  }

  override fun equals(other:Any? ):Boolean {
    if (other is AdBreak ) {
      return this.adBreakOffset == other.adBreakOffset && this.adBreakIndex == other.adBreakIndex && this.totalAds == other.totalAds
    }
    else {
      return false
    }
  }

  @Suppress("LeakingThis")
  open class Builder {

    var adBreakOffset:Double  = 0.0
    var adBreakIndex:Int  = 0
    var totalAds:Int  = 0

    open fun build():AdBreak {
      return AdBreak(this )
    }

    open fun applyFrom(source:AdBreak) {
      this.adBreakOffset = source.adBreakOffset
      this.adBreakIndex = source.adBreakIndex
      this.totalAds = source.totalAds
    }
  }
}
