// Stand-in for the game server's plugin base: lifecycle and the registries a plugin uses.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    /** Called by the server: setup() then start(). */
    public final void enable() {
        setup();
        start();
    }

    /** Called by the server when it stops. */
    public final void disable() { shutdown(); }

    public EntityStore.Registry getEntityStoreRegistry() { return EntityStore.REGISTRY; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public EventRegistry getEventRegistry() { return HytaleServer.EVENTS; }

    public Path getDataDirectory() { return init.getDataDirectory(); }
}
