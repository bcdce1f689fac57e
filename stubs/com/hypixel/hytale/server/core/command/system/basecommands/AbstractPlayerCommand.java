// Stand-in for the game server's player command: subcommands by first word, then required arguments.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final List<AbstractPlayerCommand> subCommands = new ArrayList<>();
    private String usage;
    private int requiredArgs;

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
        this.usage = "/" + name;
    }

    public String getName() { return name; }

    /** The stand-in has no command permissions. */
    protected void requireNoPermission() {}

    protected void addSubCommand(AbstractPlayerCommand command) {
        command.usage = usage + " " + command.usage.substring(1);
        subCommands.add(command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        usage += " <" + name + ">";
        return new RequiredArg<>(requiredArgs++, type);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    public void run(PlayerRef player, List<String> words) {
        for (AbstractPlayerCommand sub : subCommands) {
            if (!words.isEmpty() && sub.name.equalsIgnoreCase(words.get(0))) {
                sub.run(player, words.subList(1, words.size()));
                return;
            }
        }
        if (words.size() != requiredArgs) {
            player.sendMessage(Message.raw("Usage: " + usage));
            return;
        }
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = ref.getStore();
        execute(new CommandContext(player, words), store, ref, player, store.getExternalData().getWorld());
    }
}
