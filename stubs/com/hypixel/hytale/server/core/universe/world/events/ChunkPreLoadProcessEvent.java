// Stand-in for the game server's event raised when a chunk loads, keyed by the world's name.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

public class ChunkPreLoadProcessEvent {
    private final WorldChunk chunk;

    public ChunkPreLoadProcessEvent(WorldChunk chunk) { this.chunk = chunk; }

    /** The stand-in generates no terrain, so every chunk loads as an existing one. */
    public boolean isNewlyGenerated() { return false; }

    public WorldChunk getChunk() { return chunk; }
}
