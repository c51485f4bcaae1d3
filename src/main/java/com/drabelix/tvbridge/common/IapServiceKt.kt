/*
 * Gives the package name of the app's installer, choosing the PackageManager API by platform
 * version.
 */
@file:JvmName("IapServiceKt")

package com.drabelix.tvbridge.common

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Package name of the application's installer, or null if unknown.
 */
@get:SuppressLint("PackageManagerGetSignatures")
val Context.installerPackageName: String?
    @Throws(PackageManager.NameNotFoundException::class)
    get() {
        // From Android R (API 30) on, getInstallSourceInfo is used. Older versions fall back to
        // the deprecated getInstallerPackageName, which is why the deprecation warning is
        // suppressed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(packageName)
        }
    }
