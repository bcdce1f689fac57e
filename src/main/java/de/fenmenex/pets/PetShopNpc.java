/*
 * Keeps admin-placed pet shop NPCs alive across chunk loads and restarts. Placing the shop block
 * stores a ShopData keyed by world and block position, saves it to shops.json, clears the block
 * and spawns an NPC with the shop role on that spot. Spawned NPCs get the NonSerialized component,
 * so they are rebuilt rather than loaded: a chunk pre-load hook and a two-second keeper task
 * respawn them near players, and sweeps remove leftover shop-role NPCs standing on shop columns.
 * Entity work is queued onto each world's thread; setup loads the file, start schedules the tasks,
 * shutdown cancels them and saves.
 */
package de.fenmenex.pets;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.ActionBase;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

class PetShopNpc {

    static final String SHOP_BLOCK = "FenmenexPetsShopBlock";
    static final String SHOP_ROLE = "FenmenexPetsShopNPC";

    private final FenmenexPets plugin;
    /**
     * Insertion-ordered and wrapped in a synchronized map, so every loop over it here holds the
     * map's own lock, as the synchronized wrapper requires for iteration.
     */
    final Map<String, ShopData> shops = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Maps a live shop entity's UUID back to its record; killShopGhosts uses it to tell the
     * currently tracked NPC apart from stale copies.
     */
    final Map<UUID, ShopData> entityLookup = new ConcurrentHashMap<>();
    /**
     * Stays -1 until the role lookup succeeds; spawning and chunk hooks fall back to a fresh
     * lookup while it is negative, and give up if that is negative too.
     */
    private int shopRoleIndex = -1;
    private ScheduledFuture<?> refreshTask;
    /**
     * Distance in blocks from a shop's block centre; anyPlayerNear compares squared distances
     * against this value squared.
     */
    static final double KEEP_RANGE = 64.0;
    static final long KEEP_INTERVAL_MS = 2_000L;
    private ScheduledFuture<?> keeperTask;

    /**
     * Serialized by Gson into shops.json; entityUuid is transient, so every loaded shop starts
     * with no entity and must be respawned.
     */
    static class ShopData {
        String ownerUuid = "";
        String worldName = "default";
        int bx, by, bz;
        float yaw;
        transient UUID entityUuid;

    }

    PetShopNpc(FenmenexPets plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the map key, e.g. world "default" at 10,64,-3 gives "default:10,64,-3", so one shop
     * exists per block and a new one at the same spot replaces it.
     */
    private static String posKey(String world, int x, int y, int z) {
        return world + ":" + x + "," + y + "," + z;
    }

    private Path getShopsFile() {
        return plugin.getDataDirectory().resolve("shops.json");
    }

    void setup() {
        loadShops();
    }

    /**
     * Each task body swallows its exceptions because a scheduled executor suppresses all later
     * runs of a periodic task once a run throws. The keeper uses a fixed delay so one tick
     * finishes before the next two-second wait starts.
     */
    void start() {
        try {
            shopRoleIndex = NPCPlugin.get().getIndex(SHOP_ROLE);
        } catch (Exception ignored) {
        }
        refreshTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                refreshShopAppearances();
            } catch (Exception ignored) {
            }
        }, 30, 30, TimeUnit.SECONDS);
        keeperTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(() -> {
            try {
                keeperTick();
            } catch (Exception ignored) {
            }
        }, KEEP_INTERVAL_MS, KEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(false) lets a tick that is already running finish; the final save then writes the
     * current shop map.
     */
    void shutdown() {
        if (refreshTask != null) refreshTask.cancel(false);
        if (keeperTask != null) keeperTask.cancel(false);
        saveShops();
    }

    ISystem placeSystem() {
        return new PlaceSystem();
    }

    /**
     * Each world known at call time gets its own pre-load listener, registered under its name key
     * and capturing that World for onChunkPreLoad.
     */
    void registerChunkHook(EventRegistry events) {
        try {
            shopRoleIndex = NPCPlugin.get().getIndex(SHOP_ROLE);
        } catch (Exception ignored) {
        }
        try {
            for (Map.Entry<String, World> e : Universe.get().getWorlds().entrySet()) {
                final World world = e.getValue();
                events.register(ChunkPreLoadProcessEvent.class, e.getKey(), ev -> onChunkPreLoad(world, ev));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reapplies the configured appearance a few seconds after a join, separately from the
     * 30-second refresh cycle.
     */
    void onPlayerJoin() {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                refreshShopAppearances();
            } catch (Exception ignored) {
            }
        }, 4, TimeUnit.SECONDS);
    }

    /**
     * Freshly generated chunks are skipped and only shops whose block lies in the loading chunk
     * are handled.
     */
    void onChunkPreLoad(World world, ChunkPreLoadProcessEvent event) {
        if (event.isNewlyGenerated()) return;
        WorldChunk chunk = event.getChunk();
        if (chunk == null) return;
        String worldName = world.getName();
        int cx = chunk.getX(), cz = chunk.getZ();

        // chunks are 32 blocks wide, so block >> 5 gives the chunk coordinate
        List<ShopData> inChunk = new ArrayList<>();
        synchronized (shops) {
            for (ShopData sd : shops.values()) {
                // A null world name counts as "default", matching the ShopData default and the
                // other lookups.
                String ws = (sd.worldName != null) ? sd.worldName : "default";
                // The arithmetic shift floors negative coordinates too: bx = -1 gives chunk -1 and
                // bx = 40 gives chunk 1.
                if (worldName.equals(ws) && (sd.bx >> 5) == cx && (sd.bz >> 5) == cz)
                    inChunk.add(sd);
            }
        }
        if (inChunk.isEmpty()) return;

        // Any previously tracked entity for these shops is treated as gone, so both the lookup
        // entry and the record's UUID are cleared before respawning.
        for (ShopData sd : inChunk) {
            if (sd.entityUuid != null) entityLookup.remove(sd.entityUuid);
            sd.entityUuid = null;
        }

        // Keys hold x and z only, so any shop-role NPC standing in a shop's column counts as a
        // ghost, whatever its height.
        Set<Long> targetBlocks = new HashSet<>();
        for (ShopData sd : inChunk) targetBlocks.add(packXZ(sd.bx, sd.bz));
        final int roleIdx = (shopRoleIndex >= 0) ? shopRoleIndex
                : NPCPlugin.get().getIndex(SHOP_ROLE);
        if (roleIdx < 0) return;

        // On the world thread: removes every shop-role NPC on these columns, tracked or not, then
        // spawns a fresh one for each shop that has a player within range and a ticking section.
        Runnable cleanAndSpawn = () -> {
            try {
                Store<EntityStore> store = world.getEntityStore().getStore();
                killShopGhosts(store, cx, cz, targetBlocks, roleIdx, false);
                List<Vector3d> players = playerPositions(world, store);
                for (ShopData sd : inChunk) {
                    if (!anyPlayerNear(players, sd)) continue;
                    if (!sectionReady(world, sd)) continue;
                    spawnShopNpc(sd, world, store);
                }
            } catch (Exception ignored) {
            }
        };
        world.execute(cleanAndSpawn);
        // later sweeps catch stale shop NPCs loaded after the first pass, sparing tracked ones
        for (int ms : new int[]{1000, 3000, 5000}) {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                try {
                    killShopGhosts(world.getEntityStore().getStore(), cx, cz, targetBlocks, roleIdx, true);
                } catch (Exception ignored) {
                }
            }), ms, TimeUnit.MILLISECONDS);
        }
    }

    // packs block x and z into one long key
    private static long packXZ(int bx, int bz) {
        // Masking bz to 32 bits stops sign extension from overwriting x: bx = 1, bz = -1 packs to
        // 0x00000001FFFFFFFF.
        return ((long) bx << 32) | (bz & 0xFFFFFFFFL);
    }

    /**
     * Matches NPCs by role index, chunk and packed column; with spareTracked set, any NPC whose
     * UUID is in entityLookup is left alone.
     */
    private void killShopGhosts(Store<EntityStore> store, int cx, int cz,
                                Set<Long> targetBlocks, int roleIdx,
                                boolean spareTracked) {
        List<Ref<EntityStore>> toKill = new ArrayList<>();
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, cmd) -> {
            for (int i = 0; i < chunk.size(); i++) {
                NPCEntity ne = chunk.getComponent(i, NPCEntity.getComponentType());
                if (ne == null) continue;
                Role r = ne.getRole();
                if (r == null) continue;
                if (r.getRoleIndex() != roleIdx) continue;
                if (spareTracked) {
                    UUIDComponent uc = chunk.getComponent(i, UUIDComponent.getComponentType());
                    if (uc != null && entityLookup.containsKey(uc.getUuid())) continue;
                }
                TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                if (tc == null) continue;
                var pos = tc.getPosition();
                // Flooring before shifting keeps entities at negative fractional positions in the
                // same block and chunk as the shop coordinates.
                int ex = (int) Math.floor(pos.x()), ez = (int) Math.floor(pos.z());
                if ((ex >> 5) != cx || (ez >> 5) != cz) continue;
                if (!targetBlocks.contains(packXZ(ex, ez))) continue;
                var ref = chunk.getReferenceTo(i);
                if (ref != null && ref.isValid()) toKill.add(ref);
            }
        });
        // Removal happens after forEachChunk finishes, so the store is not changed while its
        // chunks are being walked; each ref is rechecked since it may have become invalid
        // meanwhile.
        for (Ref<EntityStore> ref : toKill) {
            try {
                if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Snapshots shops per world under the lock, then skips worlds that are not loaded or have no
     * players before queueing work on their threads.
     */
    private void keeperTick() {
        Map<String, List<ShopData>> byWorld = new HashMap<>();
        synchronized (shops) {
            for (ShopData sd : shops.values()) {
                String w = (sd.worldName != null) ? sd.worldName : "default";
                byWorld.computeIfAbsent(w, k -> new ArrayList<>()).add(sd);
            }
        }
        for (Map.Entry<String, List<ShopData>> e : byWorld.entrySet()) {
            World w = Universe.get().getWorld(e.getKey());
            if (w == null || w.getPlayerCount() == 0) continue;
            final List<ShopData> list = e.getValue();
            w.execute(() -> keepShops(w, list));
        }
    }

    /**
     * Runs on the world thread; for each shop, an already alive entity prevents a duplicate spawn,
     * and spawning also needs a nearby player and a ticking section.
     */
    private void keepShops(World world, List<ShopData> list) {
        try {
            Store<EntityStore> store = world.getEntityStore().getStore();
            List<Vector3d> players = playerPositions(world, store);
            if (players.isEmpty()) return;
            for (ShopData sd : list) {
                if (shopAlive(world, sd)) continue;
                if (!anyPlayerNear(players, sd)) continue;
                if (!sectionReady(world, sd)) continue;
                spawnShopNpc(sd, world, store);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A player whose ref or transform is missing, or whose lookup throws, is left out instead of
     * aborting the whole list.
     */
    private List<Vector3d> playerPositions(World world, Store<EntityStore> store) {
        List<Vector3d> out = new ArrayList<>();
        try {
            for (PlayerRef p : world.getPlayerRefs()) {
                try {
                    Ref<EntityStore> pr = p.getReference();
                    if (pr == null || !pr.isValid()) continue;
                    TransformComponent tc = store.getComponent(pr, TransformComponent.getComponentType());
                    if (tc == null) continue;
                    out.add(new Vector3d(tc.getPosition()));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Distance is measured from the block centre and the check is inclusive: a player exactly 64
     * blocks away gives 4096 <= 4096 and counts.
     */
    private boolean anyPlayerNear(List<Vector3d> players, ShopData sb) {
        double sx = sb.bx + 0.5, sy = sb.by + 0.5, sz = sb.bz + 0.5;
        double threshold = KEEP_RANGE * KEEP_RANGE;
        for (Vector3d p : players) {
            double dx = p.x() - sx, dy = p.y() - sy, dz = p.z() - sz;
            if (dx * dx + dy * dy + dz * dz <= threshold) return true;
        }
        return false;
    }

    /**
     * A dead reference clears both the record and the lookup entry so the shop can be respawned. A
     * failed lookup reports alive, which avoids spawning a duplicate on an error.
     */
    private boolean shopAlive(World world, ShopData sb) {
        if (sb.entityUuid == null) return false;
        try {
            var ref = world.getEntityRef(sb.entityUuid);
            if (ref != null && ref.isValid()) return true;
            entityLookup.remove(sb.entityUuid);
            sb.entityUuid = null;
            return false;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Ready means the chunk section at the shop exists, is valid and lacks the non-ticking
     * component; an error counts as ready.
     */
    private boolean sectionReady(World world, ShopData sb) {
        try {
            var cs = world.getChunkStore();
            var ref = cs.getChunkSectionReference(
                    ChunkUtil.chunkCoordinate(sb.bx + 0.5),
                    ChunkUtil.chunkCoordinate(sb.by + 0.5),
                    ChunkUtil.chunkCoordinate(sb.bz + 0.5));
            if (ref == null || !ref.isValid()) return false;
            return !cs.getStore().getArchetype(ref).contains(
                    ChunkStore.REGISTRY.getNonTickingComponentType());
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * A missing file leaves shops empty. Unreadable JSON or a null result leaves the current
     * contents untouched; unreadable JSON is set aside, so the next save keeps its shops.
     */
    private void loadShops() {
        Path file = getShopsFile();
        if (!Files.exists(file)) return;
        try {
            String json = new String(Files.readAllBytes(file));
            Type type = new TypeToken<LinkedHashMap<String, ShopData>>() {
            }.getType();
            // Gson fills an insertion-ordered map, so shops keep their file order; their transient
            // entityUuid fields are null.
            Map<String, ShopData> loaded = new Gson().fromJson(json, type);
            if (loaded != null) {
                shops.clear();
                shops.putAll(loaded);
            }
        } catch (Exception ignored) {
            FenmenexPets.setAside(file);
        }
    }

    /**
     * The write happens under the shops lock so a concurrent placement or removal cannot change
     * the map mid-serialization; failures are silently dropped.
     */
    void saveShops() {
        try {
            Path file = getShopsFile();
            Files.createDirectories(file.getParent());
            synchronized (shops) {
                Files.write(file, new Gson().toJson(shops).getBytes());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Entry point for callers off the world thread: queues the real spawn onto the world and does
     * nothing for a null world.
     */
    void spawnShopNpc(ShopData sb, World world) {
        if (world == null) return;
        world.execute(() -> {
            try {
                spawnShopNpc(sb, world, world.getEntityStore().getStore());
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Must run on the world thread, as it uses the store directly. The NPC stands at the block
     * centre, turned by the saved yaw, converted from degrees to radians around the vertical axis.
     */
    void spawnShopNpc(ShopData sb, World world, Store<EntityStore> store) {
        NPCPlugin npcPlugin = NPCPlugin.get();
        int roleIdx = (shopRoleIndex >= 0) ? shopRoleIndex : npcPlugin.getIndex(SHOP_ROLE);
        if (roleIdx < 0) return;

        Vector3d pos = new Vector3d(sb.bx + 0.5, sb.by + 0.5, sb.bz + 0.5);
        Rotation3f rot = new Rotation3f(0, (float) Math.toRadians(sb.yaw), 0);
        String savedAppearance = plugin.config.shopAppearance;

        try {
            var spawnResult = npcPlugin.spawnEntity(store, roleIdx, pos, rot, null, null);
            if (spawnResult == null) return;
            Ref<EntityStore> ref = spawnResult.first();

            try {
                // NonSerialized keeps the shop entity from being saved with the chunk, which is
                // why chunk loads and the keeper rebuild it.
                store.putComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType(), NonSerialized.get());
            } catch (Exception ignored) {
            }

            // The UUID is recorded only if the spawned entity has one; without it the shop stays
            // untracked and the keeper will try again.
            UUIDComponent uc = store.getComponent(ref, UUIDComponent.getComponentType());
            if (uc != null) {
                sb.entityUuid = uc.getUuid();
                entityLookup.put(sb.entityUuid, sb);
            }

            try {
                if (savedAppearance != null && !savedAppearance.isEmpty())
                    NPCEntity.setAppearance(ref, savedAppearance, store);
            } catch (Exception ignored) {
            }

            // The appearance is set immediately and again 500 ms later through a fresh UUID lookup
            // on the world thread, skipped if the entity is gone by then.
            final UUID entUuid = sb.entityUuid;
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                try {
                    Ref<EntityStore> r2 = (entUuid != null) ? world.getEntityRef(entUuid) : null;
                    if (r2 != null && r2.isValid() && savedAppearance != null && !savedAppearance.isEmpty())
                        NPCEntity.setAppearance(r2, savedAppearance, world.getEntityStore().getStore());
                } catch (Exception ignored) {
                }
            }), 500, TimeUnit.MILLISECONDS);

        } catch (Exception ignored) {
        }
    }

    /**
     * Skips shops with no entity and worlds that are not loaded; the lock is held only while
     * queueing, and each world task rechecks the ref before applying the appearance.
     */
    private void refreshShopAppearances() {
        String appearance = plugin.config.shopAppearance;
        if (appearance == null || appearance.isEmpty()) return;
        synchronized (shops) {
            for (ShopData sb : shops.values()) {
                if (sb.entityUuid == null) continue;
                try {
                    World w = Universe.get().getWorld(sb.worldName);
                    if (w == null) continue;
                    UUID entUuid = sb.entityUuid;
                    w.execute(() -> {
                        try {
                            var ref = w.getEntityRef(entUuid);
                            if (ref == null || !ref.isValid()) return;
                            NPCEntity.setAppearance(ref, appearance, w.getEntityStore().getStore());
                        } catch (Exception ignored) {
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Picks the shop nearest to center whose distance is at or below radius, compared squared:
     * radius 3 gives 9. On equal distances the one seen later wins. It returns false when none
     * qualifies.
     */
    boolean removeNearestShop(World world, Vector3d center, double radius) {
        String worldName = world.getName();
        ShopData closest = null;
        double minDist = radius * radius;
        synchronized (shops) {
            for (ShopData sb : shops.values()) {
                if (!worldName.equals(sb.worldName != null ? sb.worldName : "default")) continue;
                double dx = sb.bx + 0.5 - center.x();
                double dy = sb.by + 0.5 - center.y();
                double dz = sb.bz + 0.5 - center.z();
                double d = dx * dx + dy * dy + dz * dz;
                if (d <= minDist) {
                    minDist = d;
                    closest = sb;
                }
            }
        }
        if (closest == null) return false;

        // The lookup entry goes at once, while the entity itself is removed later on the world
        // thread, and only if its ref is still valid.
        if (closest.entityUuid != null) {
            UUID entUuid = closest.entityUuid;
            entityLookup.remove(entUuid);
            world.execute(() -> {
                try {
                    Ref<EntityStore> ref = world.getEntityRef(entUuid);
                    if (ref == null || !ref.isValid()) return;
                    world.getEntityStore().getStore().removeEntity(ref, RemoveReason.REMOVE);
                } catch (Exception ignored) {
                }
            });
        }
        // The key is rebuilt from the record's own fields, so it matches the key used when the
        // shop was placed.
        shops.remove(posKey(closest.worldName, closest.bx, closest.by, closest.bz));
        saveShops();

        return true;
    }

    /**
     * Builder for the NPC action that opens the shop; it reads no settings from its JSON config
     * and returns itself unchanged.
     */
    public static class BuilderActionOpenPetShop extends BuilderActionBase {
        @Nonnull
        public String getShortDescription() {
            return "Open the FenmenexPets shop";
        }

        @Nonnull
        public String getLongDescription() {
            return getShortDescription();
        }

        @Nonnull
        public BuilderDescriptorState getBuilderDescriptorState() {
            return BuilderDescriptorState.Stable;
        }

        @Override
        @Nonnull
        public Action build(@Nonnull BuilderSupport b) {
            return new ActionOpenPetShop(this);
        }

        @Override
        @Nonnull
        public BuilderActionOpenPetShop readConfig(@Nonnull JsonElement c) {
            return this;
        }
    }

    public static class ActionOpenPetShop extends ActionBase {
        public ActionOpenPetShop(@Nonnull BuilderActionOpenPetShop b) {
            super(b);
        }

        /**
         * Runs the base action first, then opens the shop page for the interaction target. It
         * returns false without opening if there is no target, the target has no PlayerRef, or the
         * plugin instance is missing.
         */
        @Override
        public boolean execute(@Nonnull Ref<EntityStore> npcRef, @Nonnull ExecutionSupport support,
                               InfoProvider sensor, double dt, @Nonnull Store<EntityStore> store) {
            super.execute(npcRef, support, sensor, dt, store);
            Ref<EntityStore> playerRef = support.getStateSupport().getInteractionIterationTarget();
            if (playerRef == null) return false;
            PlayerRef pr = store.getComponent(playerRef, PlayerRef.getComponentType());
            if (pr == null) return false;
            FenmenexPets plugin = FenmenexPets.get();
            if (plugin == null) return false;
            plugin.openShopPage(pr, playerRef, store);
            return true;
        }
    }

    /**
     * Reacts to block placement by a player holding the shop block item. Operators get a new shop;
     * for anyone else the event is cancelled.
     */
    class PlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        PlaceSystem() {
            super(PlaceBlockEvent.class);
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> buffer,
                           @Nonnull PlaceBlockEvent event) {
            ItemStack item = event.getItemInHand();
            if (item == null || !SHOP_BLOCK.equals(item.getItemId())) return;

            Vector3i target = event.getTargetBlock();
            if (target == null) return;

            PlayerRef player = chunk.getComponent(index, PlayerRef.getComponentType());
            if (player == null) return;

            // Non-operators get the placement cancelled and a message, so no shop record is
            // created.
            if (!FenmenexPets.isOp(player)) {
                event.setCancelled(true);
                player.sendMessage(Message.raw("Only admins can place a Pet Shop."));
                return;
            }
            TransformComponent tc = chunk.getComponent(index, TransformComponent.getComponentType());
            float yaw = 0;
            if (tc != null) {
                // face the placing player, snapped to 90 degree steps
                var pos = tc.getPosition();
                double dx = pos.x() - (target.x + 0.5);
                double dz = pos.z() - (target.z + 0.5);
                float angle = (float) Math.toDegrees(Math.atan2(-dx, -dz));
                yaw = Math.round(angle / 90.0f) * 90.0f;
            }

            final int bx = target.x, by = target.y, bz = target.z;
            final String ownerUuid = player.getUuid().toString();
            World world = store.getExternalData().getWorld();
            if (world == null) return;
            final String worldName = world.getName();

            ShopData sb = new ShopData();
            sb.ownerUuid = ownerUuid;
            sb.worldName = worldName;
            sb.bx = bx;
            sb.by = by;
            sb.bz = bz;
            sb.yaw = yaw;

            // Replaces any shop already stored at this block and saves right away, before the
            // entity exists.
            shops.put(posKey(worldName, bx, by, bz), sb);
            saveShops();

            world.execute(() -> {
                try {
                    // The placed block is replaced with "Empty" on the world thread, so only the
                    // NPC marks the shop.
                    BlockHelper.setBlock(world, bx, by, bz, "Empty", 0);
                } catch (Exception ignored) {
                }
            });

            // Queued after the block clearing on the same world, so the NPC is spawned once the
            // block is gone.
            spawnShopNpc(sb, world);
        }

        @Nullable
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }

        @Nonnull
        public Set<Dependency<EntityStore>> getDependencies() {
            return RootDependency.lastSet();
        }
    }
}
