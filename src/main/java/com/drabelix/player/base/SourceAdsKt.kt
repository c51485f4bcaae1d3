/*
 * Gives each ad configuration type a builder-block shortcut that creates its Builder, runs the
 * block on it and returns the built value.
 */
@file:JvmName("SourceAdsKt")

package com.drabelix.player.base

inline fun SourceImaAds(block: SourceImaAds.Builder.() -> Unit) =
    SourceImaAds.Builder().apply(block).build()

inline fun SourceSimpleAd(block: SourceSimpleAd.Builder.() -> Unit) =
    SourceSimpleAd.Builder().apply(block).build()

inline fun SourceSimpleAdBreak(block: SourceSimpleAdBreak.Builder.() -> Unit) =
    SourceSimpleAdBreak.Builder().apply(block).build()

inline fun SourceSimpleAds(block: SourceSimpleAds.Builder.() -> Unit) =
    SourceSimpleAds.Builder().apply(block).build()
