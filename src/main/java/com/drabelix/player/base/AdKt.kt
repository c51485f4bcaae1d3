@file:JvmName("AdKt")

package com.drabelix.player.base

/**
 * DSL entry point, so Ad { title = "x"; duration = 15.0 } builds an ad without a visible builder.
 */
fun Ad ( block:Ad . Builder .() -> Unit):Ad {
  return Ad . Builder ( ) . apply ( block ) . build ( )
}

fun AdBreak ( block:AdBreak . Builder .() -> Unit):AdBreak {
  return AdBreak . Builder ( ) . apply ( block ) . build ( )
}

/**
 * A copy of this break with the changes of [block] applied.
 */
fun AdBreak.buildUpon(block: AdBreak.Builder.() -> Unit): AdBreak = buildUpon().apply(block).build()
