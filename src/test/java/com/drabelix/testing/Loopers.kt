/*
 * Stands in for the Android runtime's timing, network and service start-up inside Robolectric.
 * runUntil advances the main looper in small steps while real time passes, so work on the looper
 * and on other threads can both progress. runStartedServices turns each pending started-service
 * intent into a created service and hands the intent to it. It keeps the controllers per
 * application, which stopStartedServices later destroys before clearing ExoPlayer's static
 * download state; PlayerTestBase calls that after each test.
 */
package com.drabelix.testing

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper, moving its clock on, until [condition] holds or [timeoutMs] of real time
 * passed.
 */
fun runUntil(timeoutMs: Long = 10_000, message: String = "condition", condition: () -> Boolean) {
    // The limit is wall-clock time, not looper time, so a condition that never holds fails after
    // timeoutMs however far the looper clock has moved.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Checked only after the condition has failed, so a condition that becomes true at the
        // last moment still passes.
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $message")
        // Each pass moves looper time on by 10 ms and runs what became due. For example, a message
        // delayed by 300 ms runs after about 30 passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The short real sleep lets other threads run between checks.
        Thread.sleep(5)
    }
}

/**
 * Makes Robolectric's active network a validated, unmetered Wi-Fi network.
 */
fun useUnmeteredNetwork(context: android.content.Context) {
    val connectivity = context.getSystemService(android.net.ConnectivityManager::class.java)
    val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).apply {
        addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
    // Both the legacy NetworkInfo and the capabilities are set, so code reading either API sees
    // connected Wi-Fi.
    shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
    // The capabilities are attached to whichever network is active at this point.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/**
 * Starts the services the app asked the system to start, as the system would.
 */
fun runStartedServices() {
    val application = org.robolectric.RuntimeEnvironment.getApplication()
    // Controllers are kept per application, so a service that was already created is reused and
    // only receives the new start command.
    val running = runningServices.getOrPut(application) { mutableMapOf() }
    while (true) {
        // Drains the queue of started-service intents, including any queued by a service started
        // in this loop, and returns once it is empty.
        val intent = shadowOf(application).nextStartedService ?: return
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(intent.component!!.className) as Class<android.app.Service>
        // A service is created once per class, and every intent, first or later, goes through
        // startCommand with flags 0 and start id 1.
        running.getOrPut(serviceClass) { org.robolectric.Robolectric.buildService(serviceClass, intent).create() }
            .withIntent(intent).startCommand(0, 1)
    }
}

/**
 * Weak keys let the application from a finished test be collected together with its controllers.
 */
private val runningServices = java.util.WeakHashMap<android.app.Application, MutableMap<Class<android.app.Service>, org.robolectric.android.controller.ServiceController<android.app.Service>>>()

/**
 * Stops the services started by [runStartedServices] and forgets ExoPlayer's per-process download
 * service state, as when the app process ends.
 */
fun stopStartedServices() {
    // Destroys every service this application started, then empties DownloadService's static
    // helper map so the next test builds its download state anew.
    runningServices.remove(org.robolectric.RuntimeEnvironment.getApplication())?.values?.forEach { it.destroy() }
    (com.google.android.exoplayer2.offline.DownloadService::class.java.getDeclaredField("downloadManagerHelpers")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
