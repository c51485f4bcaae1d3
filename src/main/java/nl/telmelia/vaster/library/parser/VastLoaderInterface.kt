/*
 * The contract between VastLoader and its owner: errors and debug text arrive while the load runs,
 * and the ads arrive once, at the end of the newest load that was not cancelled.
 */
package nl.telmelia.vaster.library.parser

import java.net.URL
import nl.telmelia.vaster.library.VastErrorType
import nl.telmelia.vaster.library.model.Ad

/**
 * What the [VastLoader] reports back; all calls come on the main thread.
 */
interface VastLoaderInterface {
    /**
     * An error to report to the error URIs of the failing response and its wrappers.
     */
    fun sendErrorEvent(errorURL: List<URL>, error: VastErrorType)

    /**
     * The loader passes a title holding the VAST error number and a detail such as the failing
     * URL.
     */
    fun debugInfo(title: String, detail: String = "")

    /**
     * The playable (InLine) ads, in pod order, each knowing its wrappers; empty when none.
     */
    fun onVastLoadFinished(ads: MutableList<Ad>)
}
