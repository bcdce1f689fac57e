// Stand-in for the game server's command registry: runs "/name words..." lines for a player.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandRegistry {
    private static final Map<String, AbstractPlayerCommand> COMMANDS = new ConcurrentHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) { COMMANDS.put(command.getName(), command); }

    /** Runs a command line such as "/gpets call Bunny_1"; call it on the player's world thread. */
    public static void dispatch(PlayerRef player, String line) {
        List<String> words = Arrays.asList(line.trim().substring(1).split("\\s+"));
        AbstractPlayerCommand command = COMMANDS.get(words.get(0));
        if (command == null) player.sendMessage(Message.raw("Unknown command: " + words.get(0)));
        else command.run(player, words.subList(1, words.size()));
    }
}
