// Stand-in for the game server's required command argument.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public class RequiredArg<T> {
    private final int position;
    private final Function<String, T> type;

    public RequiredArg(int position, Function<String, T> type) {
        this.position = position;
        this.type = type;
    }

    public T get(CommandContext context) { return type.apply(context.getInput(position)); }
}
