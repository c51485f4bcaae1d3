/*
 * Robolectric tests of the analytics layer. Each test loads a plug-in manifest, whose analytics
 * entries the SDK builds into agents, drives AnalyticsAgentUtil's static calls, and then checks
 * what the agents recorded, logged or toasted. RecordingAgent keeps one string per call in calls,
 * and the assertions compare those strings exactly. The player tests attach the Youbora agent to a
 * player and read its requests from the log. The Chartbeat and purchase adapters are checked
 * directly through routeEvent, with no manifest.
 */
package com.calletro

import android.view.View
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.analytics.adapters.AnalyticsPurchaseAdapter
import com.calletro.analytics.chartbeat.ScreenAdapter
import com.calletro.analytics.youbora.YouboraAnalyticsAgent
import com.calletro.analytics.youbora.kaltura.YouboraKalturaBuilder
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.chartbeat.androidsdk.Tracker
import com.drabelix.testing.FakeDecoders
import com.drabelix.testing.MediaServer
import com.drabelix.testing.restart
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdk
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.kaltura.playkit.PKPluginConfigs
import com.kaltura.playkit.plugins.youbora.YouboraEvent
import com.kaltura.tvplayer.KalturaPlayer
import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.TreeMap

/** The app SDK's analytics: the fan-out to the ANALYTICS plug-ins of a manifest, their mappers, properties and adapters. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts after a full SDK start on the test application.
     */
    @Before
    fun start() = startAppSdk(app)

    /**
     * Loads a manifest from the given entries and returns the recording agents the SDK built, in
     * the order the callers destructure them. Agents of other classes, such as Youbora's, are
     * filtered out, so callers that only need the load ignore the result. Each agent's call log is
     * cleared, so calls made while loading never reach the assertions.
     */
    private fun agents(vararg entries: String): List<RecordingAgent> {
        loadManifest(*entries)
        return AnalyticsAgentUtil.getAnalyticsAgentsList().filterIsInstance<RecordingAgent>().onEach { it.calls.clear() }
    }

    @Test
    fun eventsReachEveryAnalyticsPlugInButItsBlacklistWithTheGeneralParamsAndToasts() {
        // The second agent blacklists Play and Stop, yet it also drops the lowercase play event,
        // as the check near the end shows.
        val (all, blocking) = agents(pluginEntry("all", "analytics", RecordingAgent::class.java),
            pluginEntry("blocking", "analytics", RecordingAgent::class.java, """{"blacklisted_events":"Play;Stop"}"""))
        // Detailed toasts show the method and event name on the first line, then one param per
        // line; the toast checks below read that layout.
        AnalyticsAgentUtil.getInstance().setToastLevel(AnalyticsAgentUtil.ToastLevel.detailed)

        // An empty title is sent so that the check below can see it replaced.
        AnalyticsAgentUtil.logEvent("play", mapOf("title" to ""))
        assertEquals("logEvent: play", ShadowToast.getTextOfLatestToast().lines().first())
        AnalyticsAgentUtil.logTimedEvent("watch", mapOf("id" to "1"))
        AnalyticsAgentUtil.endTimedEvent("watch", mapOf("id" to "1"))
        assertEquals("endTimedEvent: watch\nid: 1", ShadowToast.getTextOfLatestToast())
        AnalyticsAgentUtil.setScreenView(null, "Home")
        AnalyticsAgentUtil.sendUserProperties(JSONObject("""{"plan":"gold"}"""))

        // The SDK adds general params to every event: the empty title becomes N/A, and uuid and
        // zapp_platform=android_tv are added.
        val played = all.calls.first { it.startsWith("event play") }
        assertTrue(played, "title=N/A" in played && "uuid=" in played && "zapp_platform=android_tv" in played)
        // Every call after play reaches the first agent in the order it was made, each in its own
        // recorded form.
        assertEquals(listOf("start watch {id=1}", "end watch {id=1}", "screen Home", """user {"plan":"gold"}"""), all.calls.drop(all.calls.indexOf(played) + 1))
        assertTrue(blocking.calls.none { it.startsWith("event play") })
        // The blacklist applies only to the named events, so timed events still reach the blocking
        // agent.
        assertTrue("end watch {id=1}" in blocking.calls)
    }

    @Test
    fun aMapperRenamesFillsAndFiltersEventsByItsRules() {
        // Under blockUnlisted, an event that matches no rule is dropped. The first rule matches
        // watch_<kind> through a named group and renames it to watched_<kind>. Its own
        // blockUnlisted keeps only the listed params: user is read from the JSON in
        // analyticsCustomProperties, plan from the session's billing namespace, and secret is
        // excluded. The debug rule ignores that event. Each ${'$'} writes a literal dollar sign
        // into the raw string.
        val rules = """{"strategy":"blockUnlisted","rules":[
            {"regex":"^watch_(?<kind>\\w+)${'$'}","rename":"watched_${'$'}{kind}","strategy":"blockUnlisted","excludeParams":["secret"],
             "params":{"title":{},"user":{"source":"analyticsCustomProperties/user_id"},"plan":{"source":"ctx/billing.plan"}}},
            {"event":"debug","ignore":true}]}"""
        // warnUnlisted lets unmatched events through and logs a warning; its only rule renames
        // play to Play and strips secret.
        val warning = """{"strategy":"warnUnlisted","rules":[{"event":"play","rename":"Play","excludeParams":["secret"]}]}"""
        val (blocking, warned) = agents(
            pluginEntry("blocking", "analytics", RecordingAgent::class.java, JSONObject().put("events_mapper", rules).toString()),
            pluginEntry("warned", "analytics", RecordingAgent::class.java, JSONObject().put("events_mapper", warning).toString()))
        // Sets plan=gold in the billing namespace, which is the namespace the ctx/billing.plan
        // source reads.
        SessionStorage.set("plan", "gold", "billing")

        // Rivers Configuration ID and analyticsCustomProperties go with the events, so the results
        // show which params each mapper keeps.
        AnalyticsAgentUtil.logEvent("watch_movie", mapOf("title" to "Up", "secret" to "x", "extra" to "y", "Rivers Configuration ID" to "r",
            "analyticsCustomProperties" to """{"user_id":"u7"}"""))
        AnalyticsAgentUtil.logEvent("debug", mapOf("Rivers Configuration ID" to "r"))
        AnalyticsAgentUtil.logEvent("play", mapOf("secret" to "x", "Rivers Configuration ID" to "r"))

        // Trace: watch_movie matches with kind=movie and becomes watched_movie. Title is kept,
        // secret is excluded, and extra and Rivers Configuration ID are dropped as unlisted.
        // user=u7 comes from the custom properties and plan=gold from the session. debug is
        // ignored and play matches no rule, so neither one reaches this agent.
        assertEquals(listOf("event watched_movie {plan=gold, title=Up, user=u7}"), blocking.calls)
        // Under warnUnlisted, play is renamed to Play and loses only secret; its unlisted params
        // remain.
        assertEquals("event Play {Rivers Configuration ID=r}", warned.calls.last())
        // Unmatched events still reach the warning agent, under their own names.
        assertEquals(listOf("event watch_movie", "event debug"), warned.calls.take(2).map { it.substringBefore(" {") })
        // The warning for an unlisted event goes to the log.
        assertTrue(ShadowLog.getLogs().any { "Unlisted event watch_movie" in it.msg })
    }

    @Test
    fun analyticsPropertiesAreKeptAcrossARestart() {
        val storage = AnalyticsAgentUtil.getInstance().analyticsStorage
        storage.setUserProperties(JSONObject("""{"plan":"gold"}"""))
        storage.setDefaultProperty("Platform", "tv")
        storage.setID("u1")
        // After the restart the first id, u1, comes back, so this later setID does not replace the
        // id that was kept.
        storage.setID("u2")
        AnalyticsAgentUtil.setScreenView(null, "Home")
        // A screen with a second part is named "first - second"; popScreenView returns to the
        // screen before it.
        AnalyticsAgentUtil.setScreenView(null, "Show", "Live")
        assertEquals("Show - Live", AnalyticsAgentUtil.getLatestScreenName())
        AnalyticsAgentUtil.popScreenView(null)
        assertEquals("Home", AnalyticsAgentUtil.getLatestScreenName())
        // Disabling is kept too, and the last check shows that a manifest loaded afterwards yields
        // no recording agent.
        AnalyticsAgentUtil.getInstance().setAnalyticsEnabled(false, app)

        restart(app)
        val restored = AnalyticsAgentUtil.getInstance().analyticsStorage
        assertEquals("gold", restored.userProperties.getString("plan"))
        assertEquals(mapOf("Platform" to "tv"), restored.defaultMapProperties)
        assertEquals("u1", restored.id)
        assertFalse(AnalyticsAgentUtil.getInstance().analyticsEnabled)
        assertTrue(agents(pluginEntry("all", "analytics", RecordingAgent::class.java)).isEmpty())
    }

    /**
     * The messages logged under the Youbora agent's tag, with repeated messages removed so each
     * request appears once.
     */
    private fun youboraLog() = ShadowLog.getLogsForTag(YouboraAnalyticsAgent.TAG).map { it.msg }.distinct()

    @Test
    fun youboraFollowsAnExoPlayerAndTheScreens() = MediaServer().use { media ->
        FakeDecoders.install()
        // With screen analytics enabled, a screen_view event opens a Youbora session; that session
        // is checked below as the third request.
        agents(pluginEntry("youbora", "analytics", YouboraAnalyticsAgent::class.java,
            """{"account_code":"acme","is_screen_analytics_enabled":true,"title":"title"}"""))
        val exo = ExoPlayer.Builder(app).build()
        val url = media.url("/media/progressive.mp4")
        // The entry's title and its guid extension show up in the start request as content.title
        // and content.resource.
        val player = SenderPlayer(View(app)).apply {
            playerObject = exo
            entry = mapOf("title" to "Big Buck", "content" to mapOf("src" to url), "extensions" to mapOf("guid" to "g1"))
        }
        // The player is announced before prepare, so the agent observes playback from its start.
        PlayerDependencyPluginManager.playerDidCreate(player)
        exo.setMediaItem(MediaItem.fromUri(url))
        exo.prepare()
        exo.play()
        // Waits until playback has really begun, so that /start is logged before the pause.
        runUntil(message = "playing") { exo.isPlaying }
        exo.pause()
        AnalyticsAgentUtil.logEvent("screen_view", mapOf("screen_name" to "Home"))
        PlayerDependencyPluginManager.playerDidDismiss(player)

        val log = youboraLog()
        val start = log.single { it.startsWith("/start") }
        assertTrue(start, "accountCode=acme" in start && "content.title=Big Buck" in start && "content.resource=g1" in start && "player=ExoPlayer2" in start)
        // One view's whole life: start, the pause, the screen session from the screen_view event,
        // and stop when the player is dismissed.
        assertEquals(listOf("/start", "/pause", "/infinity/session/start", "/stop"), log.map { it.substringBefore(" ") })
        assertTrue("page=Home" in log[2])
        exo.release()
    }

    @Test
    fun youboraFollowsAKalturaPlayerThroughItsEventsAndItsPlugIn() {
        agents(pluginEntry("youbora", "analytics", YouboraAnalyticsAgent::class.java, """{"account_code":"acme","title":"title"}"""))
        val kaltura = KalturaPlayer()
        val player = SenderPlayer(View(app)).apply { playerObject = kaltura }
        PlayerDependencyPluginManager.playerDidCreate(player)
        AnalyticsAgentUtil.logEvent("player_present", mapOf("name" to "Big Buck", "link" to "https://cdn.example/b.m3u8", "position" to "0"))
        // Positions arrive in milliseconds and are reported in seconds: 1500 gives playhead=1.5
        // and 90500 gives 90.5.
        AnalyticsAgentUtil.logEvent("player_play", mapOf("position" to "1500"))
        AnalyticsAgentUtil.logEvent("player_pause", mapOf("position" to "90500"))
        // The first two distinct messages are the start and the pause, in that order.
        val (start, pause) = youboraLog()
        assertTrue(start, start.startsWith("/start") && "title=Big Buck" in start && "resource=https://cdn.example/b.m3u8" in start && "playhead=1.5" in start)
        assertTrue(pause, pause.startsWith("/pause") && "playhead=90.5" in pause)

        // addYouboraBundle puts a Bundle under the youbora key, built from the loaded plug-in's
        // account_code.
        val configs = YouboraKalturaBuilder.addYouboraBundle(app, PKPluginConfigs())
        assertEquals("acme", (configs.getPluginConfig("youbora") as Bundle).getString("accountCode"))
        // updateYouboraBundle writes new params into the player's own youbora config, so title
        // becomes content.title.
        YouboraKalturaBuilder.updateYouboraBundle(kaltura, configs, mapOf("title" to "Up"))
        assertEquals("Up", (kaltura.pluginConfigs.getPluginConfig("youbora") as Bundle).getString("content.title"))
        // Once subscribed, a YouboraReport posted on the player is logged with its event name.
        YouboraKalturaBuilder.subscribeToYouboraReportEvent(kaltura)
        kaltura.post(YouboraEvent.YouboraReport("start"))
        assertTrue(ShadowLog.getLogsForTag("YouboraKalturaBuilder").any { it.msg.endsWith("Reported event name: start") })
    }

    @Test
    fun chartbeatTracksScreensAndPurchasesReachTheirHooks() {
        // ScreenAdapter accepts only screen_view. The layout id becomes the tracker's view id, and
        // the screen name and type, joined by a space, become its title.
        assertTrue(ScreenAdapter().routeEvent("screen_view", TreeMap(mapOf("screen_name" to "Home", "screen_type" to "grid", "screen_layout_id" to "L1"))))
        assertEquals("L1" to "Home grid", Tracker.viewId to Tracker.viewTitle)
        // Any other event returns false, even when its params are null.
        assertFalse(ScreenAdapter().routeEvent("play", null))

        val purchases = mutableListOf<Map<String, String>>()
        // Only onPurchaseSuccess is overridden. routeEvent still returns true for
        // purchase_canceled, but only the success params are collected.
        val adapter = object : AnalyticsPurchaseAdapter() {
            override fun onPurchaseSuccess(params: Map<String, String>) { purchases += params }
        }
        assertTrue(adapter.routeEvent("purchase_success", TreeMap(mapOf("purchase_id" to "p1"))))
        assertTrue(adapter.routeEvent("purchase_canceled", TreeMap()))
        assertFalse(adapter.routeEvent("play", TreeMap()))
        assertEquals(listOf(mapOf("purchase_id" to "p1")), purchases)
    }
}
