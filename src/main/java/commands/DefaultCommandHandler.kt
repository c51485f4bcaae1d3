/*
 * Answers three console commands by loading DebugFeatures and dispatching them again.
 */
package commands

import com.calletro.debugging.ConsoleCommands
import com.calletro.debugging.DebugFeatures

/**
 * Holds the feature flag commands until DebugFeatures is first used: that registers its own
 * handler for them, which then gets the command.
 */
class DefaultCommandHandler : ConsoleCommands.ICommandHandler {
    override fun handle(command: String, value: String?) {
        // Must run first: the registry dispatch below only reaches the real handler once this call
        // has registered it.
        DebugFeatures.getFeatures()
        ConsoleCommands.registry.handle(command, value)
    }

    override fun commands(): Set<String> = setOf("debug.flag.on", "debug.flag.off", "debug.flag.list")
}
