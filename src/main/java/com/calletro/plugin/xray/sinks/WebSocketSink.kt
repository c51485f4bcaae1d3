/*
 * Streams X-ray events to a remote WebSocket endpoint and answers console commands sent back over
 * the same connection. The constructor starts connecting at once, and the OkHttp callbacks below
 * keep `socket` set only while the connection is open. `log` and `sendStorages` serialize payloads
 * with the shared Gson and wrap each in a message carrying a random id and a `type`. Incoming text
 * or binary frames are parsed as JSON and routed by their `type` field.
 */
package com.calletro.plugin.xray.sinks

import android.util.Log
import com.calletro.debugging.ConsoleCommands
import com.calletro.storage.api.Storages
import com.calletro.util.APLogger
import com.calletro.xray.core.Event
import com.calletro.xray.core.ISink
import com.calletro.xray.ui.utility.GsonHolder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class WebSocketSink constructor(url: String) : WebSocketListener(), ISink, Closeable {

    /**
     * Set only in `onOpen` and cleared on closing, failure or `close`, so sends before the
     * connection opens or after it ends are silently dropped.
     */
    var socket: WebSocket? = null

    init {
        connect(url)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        socket = null
        APLogger.debug(TAG, "Closing: $code $reason")
        // Answers the peer's close with the normal-closure code 1000 to finish the close
        // handshake.
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        socket = null
        APLogger.error(TAG, "Error", t)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Log.d(TAG, "onMessage string: $text")
        try {
            handleMessage(text)
        } catch (error: Exception) {
            Log.e(TAG, "Failed to parse message", error)
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        Log.d(TAG, "onMessage bytes $bytes")
        try {
            // Binary frames are decoded as UTF-8 and handled the same way as text frames.
            handleMessage(bytes.utf8())
        } catch (error: Exception) {
            Log.e(TAG, "Failed to parse message", error)
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        APLogger.debug(TAG, "WebSocket connected")
    }

    override fun close() {
        // Takes a local copy and clears the field before closing, so `log` stops sending at once.
        val socket = socket
        if (socket != null) {
            this.socket = null
            socket.close(1000, "Close by client")
        }
    }

    /**
     * Throws on text that is not valid JSON, and on a `command` message without a `command` key;
     * both `onMessage` overloads catch and log these. A missing `type` yields an empty string,
     * which matches no enum value and falls to the error branch, as do `event` and `storage`.
     */
    internal fun handleMessage(text: String) {
        val json = JSONObject(text)
        val typeString= json.optString(KEY_TYPE)
        when (MessageType.fromString(typeString)) {
            MessageType.handshake -> {
                Log.i(TAG, "Handshake received")
            }
            MessageType.command -> handleCommand(json.getString("command"))
            else -> Log.e(TAG, "Unhandled message type ${MessageType.fromString(typeString)}")
        }
    }

    internal fun connect(url: String) {
        // A read timeout of 0 disables it, so a connection that stays quiet for a long time is not
        // dropped.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        client.newWebSocket(
            Request.Builder().url(url).build(),
            this
        )
        // `shutdown` lets work already queued, including this connection attempt, keep running
        // while the executor refuses new tasks.
        client.dispatcher.executorService.shutdown()
    }

    internal fun send(message: String) {
        socket?.let {
            if (!it.send(message)) {
                Log.e(TAG, "Send failed")
            }
        }
    }
    /**
     * Every line goes to the console registry first; `storage.list` additionally sends back a
     * snapshot of all storages.
     */
    private fun handleCommand(command: String) {
        ConsoleCommands.registry.handleLine(command)
        if ("storage.list" == command) {
            sendStorages()
        }
    }

    override fun log(event: Event) {
        if (socket == null) {
            return
        }
        try {
            // The event is serialized here and serialized again inside `LogEvent`, so `event`
            // travels as a JSON string, e.g. {"id":"…","event":"{…}","type":"event"}.
            val json = gson.toJson(event)
            val id = UUID.randomUUID().toString()
            sendMessage(LogEvent(id, json))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send event", e)
        }
    }

    private fun <T> sendMessage(message: T) {
        try {
            val json = gson.toJson(message)
            send(json)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send event", e)
        }
    }

    enum class MessageType(val value: String) {
        @SerializedName("event")
        event("event"),
        @SerializedName("handshake")
        handshake("handshake"),
        @SerializedName("command")
        command("command"),
        @SerializedName("storage")
        storage("storage");

        companion object {
            @JvmStatic
            fun fromString(type: String): MessageType? {
                // Linear match on `value`; returns null for an unknown or empty type.
                return values().find { it.value == type }
            }
        }
    }

    data class LogEvent(
        @SerializedName("id") val id: String,
        @SerializedName("event") val event: String,
        @SerializedName("type") val type: MessageType = MessageType.event
    )

    // Serializable part of storages
    // type - namespace - key - value
    data class StorageState(
        @SerializedName("id") val id: String,
        @SerializedName("data") val data: Map<String, Map<String, Map<String, Any?>?>>,
        @SerializedName("type") val type: MessageType = MessageType.storage
    )

    /**
     * Builds storage key → namespace → that namespace's contents, matching the shape declared by
     * `StorageState`.
     */
    private fun sendStorages() {
        val data = Storages.storages.map { data ->
            data.key to data.value.getNamespaces().associateWith { data.value.getNamespace(it) }
        }.toMap()
        // Wrap with some helper data type (id, type)

        val id = UUID.randomUUID().toString()
        val message = StorageState(id, data)
        sendMessage(message)
    }

    companion object {
        private const val TAG = "WebSocketSink"
        private const val KEY_TYPE = "type"

        val gson = GsonHolder.gson
    }

}
