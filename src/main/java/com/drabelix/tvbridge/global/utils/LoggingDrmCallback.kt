/*
 * Wraps another MediaDrmCallback and passes key and provisioning requests straight through to it.
 * Each result comes back unchanged from the wrapped callback.
 */
package com.drabelix.tvbridge.global.utils

import android.util.Base64

import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback

import java.util.UUID

/**
 * MediaDrmCallback that delegates all requests to the wrapped callback
 */

class LoggingDrmCallback(private val base: MediaDrmCallback, private val licenseUrl: String? = null) : MediaDrmCallback {

    companion object {
        const val TAG = "DrmCallback"
    }

    private fun ByteArray.toBase64() = Base64.encodeToString(this, Base64.DEFAULT)


    /**
     * Any exception thrown by the wrapped callback propagates unchanged to the DRM session.
     */
    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        val res = base.executeKeyRequest(uuid, request)
        return res
    }

    /**
     * Provisioning follows the same pass-through path as key requests.
     */
    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest):
        ByteArray {
        val res = base.executeProvisionRequest(uuid, request)
        return res
    }

}
