/*
 * AspectRatio holds a width:height pair and its float ratio. It is built either from a ratio,
 * which maps to common integer pairs or to a 1000 base, or from explicit sizes, where non-positive
 * sizes give 0:0 with ratio 1. Equality and hashing use only the ratio, so AspectRatio(2, 1),
 * AspectRatio(4, 2) and AspectRatio(2F) are equal even though they print 2:1, 4:2 and 2000:1000.
 */
package com.drabelix.player.base

class AspectRatio {
  val width:Int 
  val height:Int 
  val ratio:Float 

  constructor (ratio:Float ) {
    if (ratio < 0) {
      throw IllegalArgumentException("Aspect ratio cannot be negative")
    }
    if (ratio == 0F ) {
      this.width = 0
      this.height = 0
      this.ratio = 1F
    }
    else if (ratio == 1F ) {
      this.width = 1
      this.height = 1
      this.ratio = 1F
    }
    else if (ratio == (16F / 9F ) ) {
      this.width = 16
      this.height = 9
      this.ratio = ratio
    }
    else if (ratio == (4F / 3F ) ) {
      this.width = 4
      this.height = 3
      this.ratio = ratio
    }
    else if (ratio == (9F / 16F ) ) {
      this.width = 9
      this.height = 16
      this.ratio = ratio
    }
    else if (ratio == (3F / 4F ) ) {
      this.width = 3
      this.height = 4
      this.ratio = ratio
    }
    else if (ratio > 1) {
      this.width = (ratio * 1000 ) . toInt ( )
      this.height = 1000
      this.ratio = ratio
    }
    else if (ratio < 1 ) {
      this.width = 1000
      this.height = (1000 / ratio ) . toInt ( )
      this.ratio = ratio
    }
    else {
      throw IllegalArgumentException("Aspect ratio cannot be detected")
    }
  }

  constructor ( width:Int , height:Int ) {
    if (width > 0 && height > 0 ) {
      this.width = width
      this.height = height
      this.ratio = width.toFloat( ) / height.toFloat( )
    }
    else {
      this.width = 0
      this.height = 0
      this.ratio = 1F
    }
  }

  fun getHeightFromWidth(width:Int ):Int {
    return (width / ratio ) . toInt ( )
  }

  fun getWidthFromHeight(height:Int ):Int {
    return (height * ratio ) . toInt ( )
  }

  override fun hashCode(): Int {
    return ratio.toBits()
  }

  override fun equals(other:Any? ):Boolean {
    return other is AspectRatio && (ratio == other.ratio )
  }

  override fun toString(): String {
    return "$width:$height"
  }
}
