/*
 * The empty default body lets a listener override only the IMA ad events it needs.
 */
package ads

import com.google.ads.interactivemedia.v3.api.AdEvent

/**
 * Receives the IMA events of the ads around the content; every event is ignored unless
 * overridden.
 */
interface AdEventsListener : AdEvent.AdEventListener {
    override fun onAdEvent(adEvent: AdEvent) {}
}
