/*
 * Shared setup for the portal tests. A WebView shadow records every loaded URL, the app and its
 * SDK start lazily beside a local media server, and helpers play the page's part. page() calls the
 * bridge on a worker thread while the main looper keeps running. The app's answers are then read
 * back from the recorded javascript: URLs as event names. After each test the activity is torn
 * down, then the started services, then the server.
 */
package com.drabelix.tvbridge

import android.os.Looper
import android.view.KeyEvent
import android.webkit.WebView
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerView
import com.drabelix.testing.FakeDecoders
import com.drabelix.testing.MediaServer
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdk
import com.drabelix.testing.stopStartedServices
import com.drabelix.tvbridge.bridge.BridgeFromJavaScript
import com.drabelix.tvbridge.webview.client.BridgeWebView
import com.drabelix.tvbridge.webview.view.WebViewActivity
import com.drabelix.tvbridge.webview.viewmodel.WebViewModel
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask

/** Robolectric's WebView shadow, keeping every URL that the app loads and not only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * A copy-on-write list lets tests read it while a bridge call on another thread may still be
     * running.
     */
    val loadedUrls = CopyOnWriteArrayList<String>()

    @Implementation
    override fun loadUrl(url: String) {
        loadedUrls += url
        // Calls through so the shadow's own last-URL record keeps working; StartTest reads it as
        // lastLoadedUrl.
        super.loadUrl(url)
    }
}

/**
 * The app started as the launcher starts it, its app SDK as the manifest's InitializationProvider
 * starts it, with a local [MediaServer]; the page's part is played by calls to the bridge object
 * that the app registered on the web view.
 */
@Config(shadows = [RecordingWebView::class])
abstract class PortalTestBase {
    protected val server = MediaServer()
    /**
     * The first read starts the app in this order: fake decoders, the SDK, the media info
     * provider, then the activity taken through its full setup.
     */
    protected val controller by lazy {
        FakeDecoders.install()
        startAppSdk(RuntimeEnvironment.getApplication())
        // Robolectric's MediaPlayer plays only media that it is told about; the click sound is one.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        Robolectric.buildActivity(WebViewActivity::class.java).setup()
    }
    protected val activity: WebViewActivity get() = controller.get()
    protected val webView: BridgeWebView get() = activity.findViewById(R.id.webview)
    /**
     * Throws when the player view holds no player yet.
     */
    protected val player: PlayerBase get() = activity.findViewById<PlayerView>(R.id.exoplayer_view).player!!

    /** What the app loaded into the web view: pages and its `javascript:` events. */
    protected val loadedUrls: List<String> get() = Shadow.extract<RecordingWebView>(webView).loadedUrls

    /** The names of the events that the app sent to the page, in order. */
    protected val pageEvents: List<String>
        get() = loadedUrls.mapNotNull { Regex("initEvent\\('([^']*)'").find(it)?.groupValues?.get(1) }

    /** Calls the bridge from another thread, as the page does, while the main thread runs. */
    protected fun <T> page(call: BridgeFromJavaScript.() -> T): T {
        // The bridge is the object the app registered under WebViewModel's interface name.
        val bridge = shadowOf(webView).getJavascriptInterface(WebViewModel.JAVASCRIPT_INTERFACE) as BridgeFromJavaScript
        // The call runs on its own thread, as calls from the page's JavaScript do, so the test
        // thread stays free to wait for it.
        val task = FutureTask { bridge.call() }
        Thread(task).start()
        runUntil(message = "bridge call") { task.isDone }
        // Idles the main looper after the call so work it posted there is done before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the call's result. If the call threw, FutureTask.get rethrows the failure
        // wrapped in an ExecutionException.
        return task.get()
    }

    /** Presses and releases a remote key. */
    protected fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // Idling runs whatever the key handlers posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun closeApp() {
        // The activity is paused, stopped and destroyed before the services and the media server
        // are closed.
        controller.pause().stop().destroy()
        stopStartedServices()
        server.close()
    }
}
