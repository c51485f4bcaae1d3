package com.drabelix.tvbridge

import android.content.Context
import com.drabelix.tvbridge.common.IapServiceFactory

/**
 * Base for the build flavor specific [Flavor] class.
 */
abstract class FlavorBase {

    /**
     * List of available [IapServiceFactory] classes.
     */
    open val iapServiceFactories: List<IapServiceFactory>
        get() = emptyList()

    /**
     * Optional signing implementation.
     */
    open fun signData(applicationContext: Context, dataJson: String): String =
        ""
}
