// Stand-in for the game server's universe: the worlds ("default", and those that `join NAME WORLD`
// makes) and who is online.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>(Map.of("default", new World("default")));

    public static Universe get() { return INSTANCE; }

    public Map<String, World> getWorlds() { return worlds; }

    public World getWorld(String name) { return worlds.get(name); }

    /** The world of that name, made when first named. */
    public World makeWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    public List<PlayerRef> getPlayers() {
        List<PlayerRef> players = new ArrayList<>();
        for (World world : worlds.values()) players.addAll(world.getPlayerRefs());
        return players;
    }

    public PlayerRef getPlayer(UUID uuid) {
        for (PlayerRef player : getPlayers()) if (player.getUuid().equals(uuid)) return player;
        return null;
    }
}
