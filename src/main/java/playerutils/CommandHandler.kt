/*
 * Maps console command names to calls on one PlayerExo; commands lists the four names it takes,
 * and handle ignores any other name.
 */
package playerutils

import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger

/**
 * Console commands to the player: player.play, player.pause, player.stop and player.seek with a
 * position in milliseconds.
 */
class CommandHandler(private val player: PlayerExo) : ConsoleCommands.ICommandHandler {
    override fun handle(command: String, value: String?) {
        // player.seek needs a whole number of milliseconds: "12000" seeks to 12 s, while a missing
        // or non-numeric value such as "12s" only logs the expected format.
        when (command) {
            "player.play" -> player.play()
            "player.pause" -> player.pause()
            "player.stop" -> player.stop()
            "player.seek" -> value?.toLongOrNull()?.let { player.seekTo(it) }
                ?: APLogger.error("CommandHandler", "Format is $command position_ms")
        }
    }

    override fun commands(): Set<String> = setOf("player.play", "player.pause", "player.stop", "player.seek")
}
