/*
 * Routes text commands to handlers keyed by command name. Constructing the shared registry
 * registers its own cmdlist, open and layout.set commands plus a default handler. It then
 * subscribes to event-bus messages whose String payload handleLine splits into a command and an
 * optional argument. Other code adds handlers with register, and for a name already present the
 * later handler wins.
 */
package com.calletro.debugging

import android.content.Intent
import android.net.Uri
import android.os.Build

import com.calletro.eventbus.EventBus
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData

import commands.DefaultCommandHandler

class ConsoleCommands {
    companion object {
        const val EventBusCmdMessage = "console.command"

        @JvmStatic
        val registry: ConsoleCommands = ConsoleCommands()
    }

    interface ICommandHandler {
        fun handle(command: String, value: String?)

        fun commands(): Set<String>
    }

    private val handlers = mutableMapOf<String, ICommandHandler>()

    init {
        register(object : ICommandHandler {
            override fun handle(command: String, value: String?) {
                when (command) {
                    "cmdlist" -> {
                        APLogger.info(
                            "ConsoleCommands",
                            "Registered commands:\n${handlers.keys.sorted().joinToString("\n")}"
                        )
                    }

                    "open" -> handleOpen(command, value)
                    "layout.set" -> handleLayoutSet(command, value)
                }
            }

            override fun commands(): Set<String> {
                return setOf("cmdlist", "open", "layout.set")
            }
        })

        // Registered after the built-in handler, so it takes over any command name both declare.
        register(DefaultCommandHandler())

        EventBus.callbackRegistry.subscribeCallback(
            EventBusCmdMessage,
            { event -> (event.payload as String?)?.let { handleLine(it) } },
            String::class.java
        )
    }

    private fun handleOpen(command: String, value: String?) {
        if (value.isNullOrEmpty()) {
            APLogger.error("ConsoleCommands", "Missing argument for $command url")
            return
        }
        openUrl(value)
    }

    private fun openUrl(value: String?) {
        try {
            val context = AppContext.get()
            // FLAG_ACTIVITY_NEW_TASK lets the start work when the context from AppContext is not
            // an Activity; any failure, such as no app handling the URI, is logged instead of
            // thrown.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            APLogger.error("ConsoleCommands", "Failed to open url $value", e)
        }
    }

    private fun handleLayoutSet(command: String, value: String?) {
        if (value.isNullOrEmpty()) {
            APLogger.error(
                "ConsoleCommands",
                "Missing argument for $command. Format is $command layout_id"
            )
            return
        }
        // With value home the URL becomes
        // <url_scheme_prefix>://present?rivers_configuration_id=home, opened through the same
        // ACTION_VIEW path as open.
        val url =
            "${AppData.getProperty("url_scheme_prefix")}://present?rivers_configuration_id=$value"
        openUrl(url)
    }

    fun handle(command: String, value: String?) {
        handlers[command]?.handle(command, value) ?: run {
            APLogger.error("ConsoleCommands", "Command handler is not registered for $command")
        }
    }

    fun handleLine(line: String) {
        // Splits at the first space only, so "layout.set  abc 1" gives command layout.set and,
        // after trimming, value "abc 1"; a line without a space gives a null value.
        val items = line.trim().split(" ", limit = 2)
        val command = items[0]
        val value = items.getOrNull(1)
        handle(command, value?.trim())
    }

    fun register(handler: ICommandHandler) {
        for (cmd in handler.commands()) {
            handlers[cmd] = handler
        }
    }

    fun unregister(handler: ICommandHandler) {
        // removeIf needs API 24, so older versions fall back to removeAll; either way every name
        // mapped to this handler is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            handlers.values.removeIf { it == handler }
        } else {
            handlers.values.removeAll(setOf(handler))
        }
    }
}
