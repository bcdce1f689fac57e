// Stand-in for the game server's world chunk: a 32-block column at chunk coordinates x, z.
package com.hypixel.hytale.server.core.universe.world.chunk;

public class WorldChunk {
    private final int x, z;

    public WorldChunk(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }

    public int getZ() { return z; }
}
