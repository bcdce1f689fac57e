// Stand-in for the game server's world: one thread for its tasks, its entities, loaded chunks and
// block types by position ("Empty" where none was set).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Vector3d;

public class World {
    private final String name;
    private final ExecutorService thread;
    private final AtomicInteger pending = new AtomicInteger();
    private final EntityStore entityStore = new EntityStore(this);
    private final ChunkStore chunkStore = new ChunkStore();
    private final Map<String, String> blocks = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(HytaleServer.daemon("world-" + name));
    }

    public String getName() { return name; }

    public void execute(Runnable task) {
        pending.incrementAndGet();
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Waits until no task is queued or running on this world's thread. */
    public void drain() throws InterruptedException {
        while (pending.get() > 0) Thread.sleep(2);
    }

    public void close() { thread.shutdownNow(); }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    public Ref<EntityStore> getEntityRef(UUID uuid) {
        List<Ref<EntityStore>> found = new ArrayList<>();
        entityStore.getStore().forEachChunk(UUIDComponent.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                UUIDComponent id = chunk.getComponent(i, UUIDComponent.getComponentType());
                if (id != null && id.getUuid().equals(uuid)) found.add(chunk.getReferenceTo(i));
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    public int getPlayerCount() { return players.size(); }

    public List<PlayerRef> getPlayerRefs() { return List.copyOf(players); }

    public void setBlock(int x, int y, int z, String blockTypeKey, int settings) {
        blocks.put(x + " " + y + " " + z, blockTypeKey);
    }

    public String getBlock(int x, int y, int z) { return blocks.getOrDefault(x + " " + y + " " + z, "Empty"); }

    /** A player enters at 0 64 0, yaw 0; call it on this world's thread. */
    public PlayerRef addPlayer(String username, UUID uuid) {
        PlayerRef player = new PlayerRef(uuid, username);
        Vector3d spawn = new Vector3d(0, 64, 0);
        Holder<EntityStore> holder = new Holder<EntityStore>()
                .putComponent(PlayerRef.getComponentType(), player)
                .putComponent(Player.getComponentType(), new Player())
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(spawn, new Rotation3f(0, 0, 0)))
                .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        HytaleServer.EVENTS.dispatch(name, new AddPlayerToWorldEvent(holder));
        player.setReference(entityStore.getStore().addEntity(holder));
        players.add(player);
        loadChunksAround(spawn);
        return player;
    }

    public void removePlayer(PlayerRef player) {
        HytaleServer.EVENTS.dispatch(null, new PlayerDisconnectEvent(player));
        dropPlayer(player);
    }

    /** Takes the player's entity out of this world, with no disconnect (a move to another world). */
    public void dropPlayer(PlayerRef player) {
        players.remove(player);
        entityStore.getStore().removeEntity(player.getReference(), RemoveReason.REMOVE);
    }

    /** Loads the chunks within two chunks of the position, raising the event for each new one. */
    public void loadChunksAround(Vector3d position) {
        int cx = ChunkUtil.chunkCoordinate(position.x()), cz = ChunkUtil.chunkCoordinate(position.z());
        for (int x = cx - 2; x <= cx + 2; x++)
            for (int z = cz - 2; z <= cz + 2; z++)
                if (chunkStore.loadChunk(x, z))
                    HytaleServer.EVENTS.dispatch(name, new ChunkPreLoadProcessEvent(new WorldChunk(x, z)));
    }
}
