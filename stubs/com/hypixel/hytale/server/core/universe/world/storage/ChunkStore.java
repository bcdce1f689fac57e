// Stand-in for the game server's chunk store: one section entity for each loaded chunk column.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChunkStore {
    public static final Registry REGISTRY = new Registry();
    private final Store<ChunkStore> store = new Store<>(this);
    private final Map<Long, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();

    public Store<ChunkStore> getStore() { return store; }

    /** The section at chunk coordinates x, y, z while its chunk is loaded, else null. */
    public Ref<ChunkStore> getChunkSectionReference(int x, int y, int z) { return sections.get(key(x, z)); }

    /** Loads the chunk; true when it was not loaded yet. */
    public boolean loadChunk(int x, int z) {
        if (sections.containsKey(key(x, z))) return false;
        sections.put(key(x, z), store.addEntity(new Holder<>()));
        return true;
    }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    public static class Registry {
        private final ComponentType<ChunkStore, Object> nonTicking = new ComponentType<>();

        public ComponentType<ChunkStore, Object> getNonTickingComponentType() { return nonTicking; }
    }
}
