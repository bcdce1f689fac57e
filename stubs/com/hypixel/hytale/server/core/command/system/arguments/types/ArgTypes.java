// Stand-in for the game server's argument types: each parses one word.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {
    private ArgTypes() {}

    public static final Function<String, String> STRING = word -> word;
}
