/*
 * Exercises the storage front ends and the event bus together: writes through LocalStorage and
 * SessionStorage are expected to post KeyChanged and KeyRemoved events whose source names the
 * storage, and the bus hands each event only to callbacks registered for its type, source and
 * broker. Deliveries arrive through the main looper, so every test runs idle() before reading what
 * was received. All subscriptions share one receiver and one list, and each test unsubscribes what
 * it subscribed so later publications do not land there.
 */
package com.calletro

import android.content.Context
import android.os.Looper
import com.calletro.eventbus.CallbackRegistry
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved
import com.drabelix.testing.startAppSdk
import digest.HashUtils
import events.Event
import events.subscribeObject
import events.unsubscribeObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Local, secure and session storage, and the event bus that tells of their changes. */
@RunWith(RobolectricTestRunner::class)
class StorageAndBusTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Payloads are appended in arrival order, so assertions compare whole lists and any stray
     * delivery shows up as an extra element.
     */
    private val received = mutableListOf<Any?>()
    /**
     * One receiver object serves every subscription; the registry tells them apart by type, source
     * and broker, and the second test shows that repeating all of these for the same receiver
     * throws.
     */
    private val receiver = CallbackRegistry.ICallbackReceiver<Any> { received += it.payload }

    /**
     * Starts the app SDK before every test, since the storages and the bus below are reached
     * through process-wide objects.
     */
    @Before
    fun start() = startAppSdk(app)

    /**
     * Runs every queued main-looper task; bus deliveries are asserted only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun storesKeepValuesByNamespaceAndTellTheBus() {
        val registry = EventBus.callbackRegistry
        // The local source is watched for changes only and the session source for removals only,
        // so of the four writes below exactly two events are expected: the local set and the
        // session remove.
        registry.subscribeCallback(Event.typeOf(KeyChanged::class.java), receiver, Any::class.java, "StorageEvents/local")
        registry.subscribeCallback(Event.typeOf(KeyRemoved::class.java), receiver, Any::class.java, "StorageEvents/session")

        LocalStorage.set("key", "value", "ns")
        // The secure write goes to the 'secure' storage, whose source has no subscription, so it
        // adds nothing to received.
        LocalStorage.setSecure("key", "secret", "ns")
        // This session set posts a change under the session source, which has only a KeyRemoved
        // subscription, so it is filtered out as well.
        SessionStorage.set("key", "now", "ns")
        SessionStorage.remove("key", "ns")
        idle()
        assertEquals(listOf(KeyChanged("key", "ns", "local", "value"), KeyRemoved("key", "ns", "session")), received)
        // getNamespace also returns a '.namespace' entry naming the namespace, so a namespace with
        // one key yields a two-entry map.
        assertEquals(mapOf("key" to "value", ".namespace" to "ns"), Storages.storages["local"]!!.getNamespace("ns"))
        assertEquals("secret", Storages.storages["secure"]!!.get("key", "ns"))
        // After the remove the session namespace is fully empty, with no '.namespace' entry left
        // either.
        assertEquals(emptyMap<String, Any?>(), Storages.storages["session"]!!.getNamespace("ns"))
        // The secure file holds neither the key nor the value in the clear.
        val secureFile = app.getSharedPreferences("secure_" + HashUtils.md5("ns"), Context.MODE_PRIVATE).all.toString()
        // The file's whole contents serve as the failure message, so a failing check shows what
        // was stored.
        assertFalse(secureFile, secureFile.contains("secret") || secureFile.contains("key="))

        // Clearing a namespace's file reports no key; nothing is posted.
        received.clear()
        // The local file for a namespace is named by the MD5 of the namespace, while the secure
        // file adds the 'secure_' prefix to the same hash.
        app.getSharedPreferences(HashUtils.md5("ns"), Context.MODE_PRIVATE).edit().clear().commit()
        idle()
        assertEquals(emptyList<Any>(), received)
        // Removing both subscriptions keeps the shared registry from feeding this receiver in
        // other tests.
        registry.unsubscribeCallback(Event.typeOf(KeyChanged::class.java), receiver, "StorageEvents/local")
        registry.unsubscribeCallback(Event.typeOf(KeyRemoved::class.java), receiver, "StorageEvents/session")
    }

    @Test
    fun theBusDeliversByTypeSourceAndBroker() {
        val registry = EventBus.callbackRegistry
        // Subscribes for type 'greeting' from source 'radio' on broker 'station'; repeating the
        // identical subscription throws IllegalStateException instead of adding a second delivery.
        registry.subscribeCallback("greeting", receiver, Any::class.java, "radio", "station")
        assertThrows(IllegalStateException::class.java) {
            registry.subscribeCallback("greeting", receiver, Any::class.java, "radio", "station")
        }
        // Only the first event matches on type, source and broker together; each of the other
        // three differs in exactly one, the second by being published with no broker at all.
        EventBus.instance.publish(Event("hello", "radio", "greeting"), "station")
        EventBus.instance.publish(Event("other broker", "radio", "greeting"))
        EventBus.instance.publish(Event("other source", "tv", "greeting"), "station")
        EventBus.instance.publish(Event("other type", "radio", "news"), "station")
        idle()
        assertEquals(listOf<Any>("hello"), received)

        // Once unsubscribed, a matching event is no longer delivered, and unsubscribing a second
        // time throws just as a duplicate subscribe does.
        registry.unsubscribeCallback("greeting", receiver, "radio", "station")
        EventBus.instance.publish(Event("after", "radio", "greeting"), "station")
        idle()
        assertEquals(listOf<Any>("hello"), received)
        assertThrows(IllegalStateException::class.java) { registry.unsubscribeCallback("greeting", receiver, "radio", "station") }
    }

    class Listener {
        val changes = mutableListOf<KeyChanged>()

        @Subscribe
        fun onKeyChanged(change: KeyChanged) {
            changes += change
        }
    }

    @Test
    fun anObjectsAnnotatedMethodsTakeTheirEvents() {
        val listener = Listener()
        // The object is subscribed under the local storage's source, so only local key changes
        // reach it.
        EventBus.instance.subscribeObject(listener, "StorageEvents/local")
        LocalStorage.set("key", "value", "ns")
        // A payload of another shape is converted to the method's class.
        EventBus.instance.publish(Event(mapOf("key" to "k", "namespace" to "n", "storage" to "local", "value" to "v"), "StorageEvents/local", Event.typeOf(KeyChanged::class.java)))
        idle()
        // The second entry is the map payload, turned into a KeyChanged built from its keys.
        assertEquals(listOf(KeyChanged("key", "ns", "local", "value"), KeyChanged("k", "n", "local", "v")), listener.changes)

        EventBus.instance.unsubscribeObject(listener, "StorageEvents/local")
        LocalStorage.set("key", "again", "ns")
        idle()
        // Still two entries: the write after unsubscribeObject reached nothing.
        assertTrue(listener.changes.size == 2)
    }
}
