/*
 * Declares a factory that creates player views and gives the player, surface, supported formats,
 * offline service and background player, plus release.
 */
package com.drabelix.player.base

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface PlayerFactoryBase {
	fun createView(parent: ViewGroup): View
	fun getPlayer(view: View): PlayerBase
	fun getSupportedFormats(context: Context): SupportedFormats
	fun getOfflineService(context: Context): OfflineService
	fun getBackgroundPlayer(context: Context): PlayerBase
	fun release()
	fun getPlayerSurface(view: View): PlayerSurface?
}
