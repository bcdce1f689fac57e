// Stand-in for the game server's command context: who ran the command and the words given.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

public class CommandContext {
    private final PlayerRef sender;
    private final List<String> input;

    public CommandContext(PlayerRef sender, List<String> input) {
        this.sender = sender;
        this.input = input;
    }

    public void sendMessage(Message message) { sender.sendMessage(message); }

    public String getInput(int position) { return input.get(position); }
}
