package de.fenmenex.pets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * FenmenexPets - Peaceful companion creatures for Hytale
 *
 * Features:
 * - 1 active pet at a time (fixed)
 * - Up to maxOwnedPets owned (default 10)
 * - Automatic follow (teleport when farther than followTeleportDistance)
 * - Pet Shop (placeable NPC and page)
 * - Optional economy (FenmenexMerchant / Vault) for per-creature money payment
 */
public class FenmenexPets extends JavaPlugin {

    static final String PET_ROLE = "FenmenexPets_Pet";   // NPC role used for pets
    static final int MAX_ACTIVE = 1;                    // 1 pet active at a time (hard cap)

    private static FenmenexPets instance;
    public static FenmenexPets get() { return instance; }

    // ===== Config (plugin folder, editable) =====

    static class PetsConfig {
        String _info = "FenmenexPets - peaceful companion creatures + placeable shop. 1 pet active at a time (fixed), up to maxOwnedPets owned. Per-creature payment: paymentType 'items' or 'money'.";
        int maxOwnedPets = 10;            // how many pets a player may own
        int followTeleportDistance = 20;
        int followCheckIntervalMs = 2000;
        int autoSaveIntervalSeconds = 300;
        String shopAppearance = "Klops_Gentleman";

        // Default purchase values used when syncing the roster (new creatures / fresh config).
        String defaultPaymentType = "items";          // "items" or "money"
        String defaultItemId = "Ingredient_Life_Essence_Concentrated";
        int defaultItemAmount = 3;
        long defaultMoneyAmount = 1000;
        String currencySymbol = "g";

        // Roster: every creature enabled/disabled, individually (false = not purchasable/sold).
        Map<String, CreatureEntry> creatures = new LinkedHashMap<>();
    }

    /** One catalog creature: whether it is sold, and how it is paid for if sold. */
    static class CreatureEntry {
        boolean enabled;
        String paymentType;   // "items" or "money"
        String itemId;
        int itemAmount;
        long money;
    }

    /** Persisted per-pet record. */
    static class PetData {
        String id;
        String name;
        String type;              // catalog key
        boolean isActive;
        long acquiredAt;
        // Runtime (not persisted)
        transient UUID entityUuid;
        /**
         * Gson skips transient fields, so after a load entityUuid is null and an active pet counts
         * as not spawned until respawnNearOwner runs. spawning marks a queued spawn, so the follow
         * tick and respawn leave the pet alone.
         */
        transient String worldName;
        transient boolean spawning;
    }

    static class PlayerData {
        String playerUuid;
        String playerName;
        // Changed on world threads while the follow tick and auto-save read it on the scheduler.
        CopyOnWriteArrayList<PetData> pets = new CopyOnWriteArrayList<>();
    }

    PetsConfig config = new PetsConfig();

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    final PetEconomy economy = new PetEconomy();

    PetShopNpc shop;

    // Player data (in-memory, persisted to JSON)
    private final ConcurrentHashMap<UUID, PlayerData> playerDataCache = new ConcurrentHashMap<>();

    // entityUuid -> ownerUUID / petDataId (reverse lookup)
    private final ConcurrentHashMap<UUID, UUID> entityToOwner = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, String> entityToPetId = new ConcurrentHashMap<>();

    private ScheduledFuture<?> saveTask;
    private ScheduledFuture<?> followTask;

    /**
     * -1 means not resolved yet. cleanupUntrackedPetNpcs then looks the index up itself.
     */
    private int petRoleIndex = -1;

    public FenmenexPets(@Nonnull JavaPluginInit init) { super(init); }

    // ===== Lifecycle =====

    @Override
    protected void setup() {
        instance = this;

        loadConfig();

        shop = new PetShopNpc(this);
        shop.setup();

        // Register the place system for pet_shop item activation
        try { getEntityStoreRegistry().registerSystem(shop.placeSystem()); }
        catch (Exception e) { }

        // Pet shop NPC action: OpenPetShop (used by the placed pet-shop NPC).
        try { NPCPlugin.get().registerCoreComponentType("OpenPetShop", PetShopNpc.BuilderActionOpenPetShop::new); }
        catch (Exception e) { }

        // Pet action: FenmenexPetsAffection - spawns hearts at the pet.
        try { NPCPlugin.get().registerCoreComponentType("FenmenexPetsAffection", BuilderActionPetAffection::new); }
        catch (Exception e) { }

        // Commands
        getCommandRegistry().registerCommand(new PetCommands.GpetsCommand(this));

        // Events
        getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
    }

    @Override
    protected void start() {
        // Detect an optional economy plugin (safe soft-dependency).
        economy.resolve();

        // Cache the pet role index.
        try { petRoleIndex = NPCPlugin.get().getIndex(PET_ROLE); } catch (Exception e) { }

        shop.start();

        try { shop.registerChunkHook(getEventRegistry()); } catch (Exception e) { }

        // Auto-save
        saveTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // The intervals are read once at start, so config changes take effect only on the next
            // start. They must be positive, since scheduleAtFixedRate rejects a zero or negative
            // period. An exception escaping the task would stop all later runs, hence the catch.
            try { saveAll(); } catch (Exception e) { }
        }, config.autoSaveIntervalSeconds, config.autoSaveIntervalSeconds, TimeUnit.SECONDS);

        // Follow behavior. Pets follow their LockedTarget (the owner) on their own; this only
        // teleports a pet back when it strays farther than followTeleportDistance.
        followTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // The catch keeps one failing tick from cancelling every later follow check.
            try { processFollowTick(); } catch (Exception e) { }
        }, config.followCheckIntervalMs, config.followCheckIntervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void shutdown() {
        // The tasks are cancelled first, so no follow tick or auto-save runs against pets being
        // despawned or against the final save. false lets a run already in progress finish.
        if (saveTask != null) saveTask.cancel(false);
        if (followTask != null) followTask.cancel(false);

        // Despawn all active pets
        for (PlayerData pd : playerDataCache.values()) {
            for (PetData pet : pd.pets) {
                if (pet.isActive && pet.entityUuid != null) {
                    despawnPetEntity(pet);
                    // despawnPetEntity clears isActive. Setting it back keeps the saved record
                    // active, and the join handler respawns active pets whose entityUuid is null.
                    pet.isActive = true; // preserve active state flag for reload
                }
            }
        }

        // Saved after the despawn loop, so every active pet is written with isActive true.
        saveAll();

        if (shop != null) shop.shutdown();

        playerDataCache.clear();
        entityToOwner.clear();
        entityToPetId.clear();
    }

    // ===== Config (JSON in plugin folder) =====

    private Path configFile() { return getDataDirectory().resolve("config.json"); }

    void loadConfig() {
        boolean unreadable = false;
        try {
            Path file = configFile();
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file));
                // Gson builds PetsConfig through its no-argument constructor, so keys missing from
                // the file keep the field defaults. A file that parses to null keeps the current
                // config.
                PetsConfig loaded = gson.fromJson(json, PetsConfig.class);
                if (loaded != null) config = loaded;
            }
        } catch (Exception e) { unreadable = true; /* start with default */ }

        // Clamped after loading because the file can set creatures to null or go below these
        // floors. For example, maxOwnedPets 0 becomes 1 and followTeleportDistance 3 becomes 5.
        if (config.creatures == null) config.creatures = new LinkedHashMap<>();
        if (config.maxOwnedPets < 1) config.maxOwnedPets = 1;
        if (config.followTeleportDistance < 5) config.followTeleportDistance = 5;

        syncRoster();
        // Writing back right after the sync puts new roster entries and clamped values into the
        // file, and creates it if absent. An unreadable file is left as it is, for the admin to mend.
        if (!unreadable) saveConfig();
    }

    /** Ensure every built-in creature has an entry; missing payment values are filled from the config defaults. */
    void syncRoster() {
        // Only keys from PetCatalog.defaults are added or filled. Other keys in the file stay as
        // they are, and an existing entry keeps its enabled flag.
        for (Map.Entry<String, Boolean> e : PetCatalog.defaults().entrySet()) {
            CreatureEntry existing = config.creatures.get(e.getKey());
            if (existing == null) {
                CreatureEntry ce = new CreatureEntry();
                ce.enabled = e.getValue();
                ce.paymentType = config.defaultPaymentType;
                ce.itemId = config.defaultItemId;
                ce.itemAmount = config.defaultItemAmount;
                ce.money = config.defaultMoneyAmount;
                config.creatures.put(e.getKey(), ce);
                continue;
            }
            if (existing.paymentType == null) existing.paymentType = config.defaultPaymentType;
            if (existing.itemId == null) existing.itemId = config.defaultItemId;
            // A zero or negative amount is replaced by the default, so a creature cannot be
            // configured as free.
            if (existing.itemAmount <= 0) existing.itemAmount = config.defaultItemAmount;
            if (existing.money <= 0) existing.money = config.defaultMoneyAmount;
        }
    }

    void saveConfig() {
        try {
            Path file = configFile();
            Files.createDirectories(file.getParent());
            Files.write(file, gson.toJson(config).getBytes());
        } catch (IOException e) { }
    }

    /** All creatures currently enabled (available for purchase), in roster order. */
    List<String> enabledCreatures() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, CreatureEntry> e : config.creatures.entrySet()) {
            if (e.getValue().enabled) out.add(e.getKey());
        }
        return out;
    }

    // ===== Data persistence =====

    private Path getPlayerFile(UUID playerId) {
        Path dataDir = getDataDirectory().resolve("data");
        try { Files.createDirectories(dataDir); } catch (IOException e) { }
        // The folder is created on every lookup, so a deleted data folder exists again before a
        // write.
        return dataDir.resolve(playerId.toString() + ".json");
    }

    PlayerData loadPlayerData(UUID playerId) {
        PlayerData cached = playerDataCache.get(playerId);
        // The cache wins over the file, so edits to the JSON on disk are not read while the player
        // is cached.
        if (cached != null) return cached;

        Path file = getPlayerFile(playerId);
        if (Files.exists(file)) {
            try {
                String json = new String(Files.readAllBytes(file));
                PlayerData loaded = gson.fromJson(json, PlayerData.class);
                if (loaded != null) {
                    if (loaded.pets == null) loaded.pets = new CopyOnWriteArrayList<>();
                    playerDataCache.put(playerId, loaded);
                    return loaded;
                }
            } catch (Exception e) { setAside(file); }
        }

        // A missing or unreadable file yields a new empty record, which is cached and written by
        // the next save; an unreadable file is first set aside, so that save keeps its pets.
        PlayerData data = new PlayerData();
        data.playerUuid = playerId.toString();
        data.pets = new CopyOnWriteArrayList<>();
        playerDataCache.put(playerId, data);
        return data;
    }

    /** Moves an unreadable file to NAME.broken, so the next save does not write over what it holds. */
    static void setAside(Path file) {
        try { Files.move(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING); }
        catch (IOException e) { }
    }

    void savePlayerData(UUID playerId) {
        PlayerData data = playerDataCache.get(playerId);
        if (data == null) return;
        try {
            Path file = getPlayerFile(playerId);
            Files.write(file, gson.toJson(data).getBytes());
        } catch (IOException e) { }
    }

    private void saveAll() {
        for (UUID id : playerDataCache.keySet()) savePlayerData(id);
    }

    /** Server-wide operator check (wildcard permission). */
    static boolean isOp(PlayerRef pr) {
        // Only holders of the wildcard permission count as operators.
        return PermissionsModule.get().hasPermission(pr.getUuid(), "*");
    }

    @Nullable
    PetData findPet(PlayerData pd, String name) {
        // The first case-insensitive match wins.
        for (PetData p : pd.pets) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    long countActive(PlayerData pd) {
        // A pet whose spawn is queued counts too, so a second one cannot be sent out meanwhile.
        return pd.pets.stream().filter(p -> p.isActive || p.spawning).count();
    }

    int maxOwned() { return config.maxOwnedPets; }

    /**
     * Only double quotes are escaped, so a"b becomes a\"b.
     */
    static String escapeUI(String input) { return input.replace("\"", "\\\""); }

    // ===== Entity world lookup =====

    @Nullable
    private World findEntityWorld(UUID entityUuid) {
        for (World w : Universe.get().getWorlds().values()) {
            Ref<EntityStore> r = w.getEntityRef(entityUuid);
            if (r != null && r.isValid()) return w;
        }
        return null;
    }

    // ===== Purchase (item OR money payment, per creature) =====

    String priceText(CreatureEntry ce) {
        // Any paymentType other than money (case-insensitive), including null, is priced as items,
        // matching the charge in buyPet.
        if ("money".equalsIgnoreCase(ce.paymentType)) {
            return ce.money + " " + config.currencySymbol;
        }
        return ce.itemAmount + "x " + PetCatalog.displayName(ce.itemId);
    }

    /**
     * Attempts to purchase a pet of the given type.
     * Up to maxOwnedPets pets can be owned; releasing is done via the GUI.
     */
    void buyPet(PlayerRef pr, UUID playerId, String petTypeKey,
                Ref<EntityStore> playerRef, Store<EntityStore> store, World playerWorld) {
        CreatureEntry ce = config.creatures.get(petTypeKey);
        if (ce == null || !ce.enabled) {
            pr.sendMessage(Message.raw("That pet is not available."));
            return;
        }

        PlayerData pd = loadPlayerData(playerId);

        // Availability and the ownership cap are checked before payment, so nothing is charged
        // when the player cannot get the pet.
        if (pd.pets.size() >= maxOwned()) {
            pr.sendMessage(Message.raw("You already own the maximum of " + maxOwned()
                + " pets. Release one first (/gpets)."));
            return;
        }

        // Charge the configured currency.
        if ("money".equalsIgnoreCase(ce.paymentType)) {
            if (!economy.isAvailable()) {
                pr.sendMessage(Message.raw("This pet costs money, but no economy (FenmenexMerchant / Vault) is installed. Ask an admin."));
                return;
            }
            // The balance check gives a specific message. withdraw can still fail and is handled
            // on its own.
            if (economy.getBalance(playerId) < ce.money) {
                pr.sendMessage(Message.raw("Not enough money! Need " + ce.money + " " + config.currencySymbol + "."));
                return;
            }
            if (!economy.withdraw(playerId, ce.money)) {
                pr.sendMessage(Message.raw("Payment failed."));
                return;
            }
        } else {
            // items (default)
            if (!consumeItems(store, playerRef, ce.itemId, ce.itemAmount)) {
                pr.sendMessage(Message.raw("You need " + ce.itemAmount + "x " + PetCatalog.displayName(ce.itemId)
                    + " to buy this pet."));
                return;
            }
        }

        // Create pet (inactive by default; spawn unless max active reached)
        PetData pet = new PetData();
        pet.id = UUID.randomUUID().toString();
        pet.type = petTypeKey;
        // The display name with spaces removed is made unique per owner. A base of SnowFox gives
        // SnowFox_1, or SnowFox_2 if SnowFox_1 is taken.
        pet.name = uniqueName(pd, PetCatalog.displayName(petTypeKey).replace(" ", ""));
        pet.acquiredAt = System.currentTimeMillis();
        pet.isActive = false;

        pd.pets.add(pet);

        // countActive still sees the new pet as inactive. With MAX_ACTIVE 1, the pet spawns only
        // when the owner has no active pet and none whose spawn is queued.
        boolean spawnNow = countActive(pd) < MAX_ACTIVE;
        if (spawnNow) {
            spawnPet(pet, playerId, playerRef, playerWorld, store);
        }

        savePlayerData(playerId);

        pr.sendMessage(Message.raw("You bought a " + PetCatalog.displayName(petTypeKey)
            + (spawnNow ? " - it is now following you!" : " - summon it with /gpets.")));
    }

    /** Returns a pet name that is not already used by this owner. */
    private String uniqueName(PlayerData pd, String base) {
        // Numbering starts at 1 and compares case-insensitively like findPet. With Fox_1 and fox_2
        // owned, the result is Fox_3.
        int n = 1;
        String name = base + "_" + n;
        boolean taken = true;
        while (taken) {
            taken = false;
            for (PetData p : pd.pets) {
                if (p.name != null && p.name.equalsIgnoreCase(name)) { taken = true; break; }
            }
            if (taken) {
                n++;
                name = base + "_" + n;
            }
        }
        return name;
    }

    /** Removes `amount` of `itemId` from the player's combined inventory (hotbar first). Returns false if it cannot be fully paid. */
    private boolean consumeItems(Store<EntityStore> store, Ref<EntityStore> playerRef, String itemId, int amount) {
        try {
            Player playerComponent = store.getComponent(playerRef, Player.getComponentType());
            if (playerComponent == null) return false;
            Inventory inv = playerComponent.getInventory();
            if (inv == null) return false;
            ItemContainer container = inv.getCombinedHotbarFirst();

            ItemStack need = new ItemStack(itemId, amount, null);
            // Stock is checked before removal, so a shortfall leaves the inventory untouched. Any
            // exception counts as not paid.
            if (!container.containsItemStacksStackableWith(need)) return false;
            container.removeItemStack(need);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ===== Spawning =====

    /**
     * Spawns the pet's entity at a short horizontal offset from the owner, using the role-based
     * NPC spawn (NPCPlugin.spawnEntity), and marks the owner as the pet's LockedTarget.
     */
    void spawnPet(PetData pet, UUID ownerId, Ref<EntityStore> ownerRef,
                  World world, Store<EntityStore> store) {
        NPCPlugin plugin = NPCPlugin.get();
        int roleIndex = plugin.getIndex(PET_ROLE);
        // A missing role or owner transform returns before spawning is set, leaving the pet
        // inactive.
        if (roleIndex < 0) return; // role missing

        TransformComponent ownerXf = store.getComponent(ownerRef, TransformComponent.getComponentType());
        if (ownerXf == null) return;
        Vector3d ownerPos = ownerXf.getPosition();
        float ownerYaw = ownerXf.getRotation().yaw();

        // Small deterministic offset so multiple pets do not stack on top of each other.
        double angle = Math.toRadians((pet.id.hashCode() & 0x7fffffff) % 360);
        // The mask above clears the sign bit, so the remainder is always 0..359 even for a
        // negative hash. A hash of -5 becomes 2147483643, and % 360 gives 123 degrees. At 0
        // degrees the pet lands 2 blocks along +x, at 90 degrees 2 blocks along +z, and always at
        // the owner's height.
        double dist = 2.0;
        Vector3d spawnPos = new Vector3d(
            ownerPos.x() + Math.cos(angle) * dist,
            ownerPos.y(),
            ownerPos.z() + Math.sin(angle) * dist);
        Rotation3f spawnRot = new Rotation3f(0f, ownerYaw, 0f);

        // Set before queueing, so the follow tick and respawnNearOwner skip this pet until the
        // world thread is done. Every exit inside the task clears it again.
        pet.spawning = true;

        // Spawn on the world thread.
        world.execute(() -> {
            try {
                Pair<Ref<EntityStore>, NPCEntity> spawned =
                    plugin.spawnEntity(store, roleIndex, spawnPos, spawnRot, null, null);
                if (spawned == null) { pet.spawning = false; return; }

                Ref<EntityStore> petRef = spawned.first();
                NPCEntity npc = spawned.second();
                UUIDComponent uuidComp = store.getComponent(petRef, UUIDComponent.getComponentType());
                if (uuidComp == null) { pet.spawning = false; return; }

                // entityUuid is set only once the entity exists. The reverse maps filled next are
                // what keeps cleanupUntrackedPetNpcs from removing this pet.
                pet.entityUuid = uuidComp.getUuid();
                pet.worldName = world.getName();
                pet.isActive = true;
                entityToOwner.put(pet.entityUuid, ownerId);
                entityToPetId.put(pet.entityUuid, pet.id);
                // Saved here, once the pet is out, so the file shows it active.
                savePlayerData(ownerId);

                // Lock the pet to its owner; the NPC role drives the follow.
                setLockedTarget(petRef, store, ownerRef);

                // Apply the purchased type's appearance; re-applied (with the owner mark) after 500 ms.
                String appearance = pet.type;
                try { NPCEntity.setAppearance(petRef, appearance, store); } catch (Exception e) { }
                UUID deferredUuid = pet.entityUuid;
                // After 500 ms the pet and the owner are looked up again by UUID, because refs
                // captured now may be invalid by then. The owner is re-marked only if still valid
                // in this world.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        try {
                            Ref<EntityStore> r = world.getEntityRef(deferredUuid);
                            if (r == null || !r.isValid()) return;
                            Store<EntityStore> s = world.getEntityStore().getStore();
                            Ref<EntityStore> refreshedOwner = world.getEntityRef(ownerId);
                            if (refreshedOwner != null && refreshedOwner.isValid()) {
                                setLockedTargetByRef(r, s, refreshedOwner);
                            }
                            NPCEntity.setAppearance(r, appearance, s);
                        } catch (Exception e) { }
                    });
                }, 500, TimeUnit.MILLISECONDS);

                pet.spawning = false;
            } catch (Exception e) {
                pet.spawning = false;
            }
        });
    }

    /** Remove the pet's entity from the world (keeps PetData record intact). */
    void despawnPetEntity(PetData pet) {
        if (pet.entityUuid == null) return;
        UUID entityUuid = pet.entityUuid;
        // Tracking is dropped and the fields are cleared at once, while the removal itself is
        // queued on the world thread. The ref is looked up again there because it may change
        // before the task runs. Only the first world holding the entity is used.
        entityToOwner.remove(entityUuid);
        entityToPetId.remove(entityUuid);

        for (World w : Universe.get().getWorlds().values()) {
            Ref<EntityStore> r = w.getEntityRef(entityUuid);
            if (r != null && r.isValid()) {
                w.execute(() -> {
                    try {
                        Ref<EntityStore> ref = w.getEntityRef(entityUuid);
                        if (ref != null && ref.isValid()) {
                            w.getEntityStore().getStore().removeEntity(ref, RemoveReason.REMOVE);
                        }
                    } catch (Exception e) { }
                });
                break;
            }
        }

        pet.entityUuid = null;
        pet.worldName = null;
        // Because this clears isActive, callers that want the pet to stay active set it back
        // afterwards.
        pet.isActive = false;
    }

    // ===== NPC target marks =====

    /** Marks ownerRef as this NPC's "LockedTarget". */
    private void setLockedTarget(Ref<EntityStore> npcRef, Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        try {
            MarkedEntitySupport mes = store.getComponent(npcRef, MarkedEntitySupport.getComponentType());
            if (mes == null) return;
            mes.setMarkedEntity("LockedTarget", ownerRef);
        } catch (Exception e) { }
    }

    /** setLockedTarget, but only if the ref is an NPC entity. */
    private void setLockedTargetByRef(Ref<EntityStore> npcRef, Store<EntityStore> store, Ref<EntityStore> ownerRef) {
        try {
            NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
            if (npc == null) return;
            setLockedTarget(npcRef, store, ownerRef);
        } catch (Exception e) { }
    }

    // ===== Follow logic =====

    /**
     * Light follow safety net. Pets follow their LockedTarget on their own; this teleports a pet
     * back when it is farther than followTeleportDistance from its owner and refreshes the mark.
     */
    private void processFollowTick() {
        for (Map.Entry<UUID, PlayerData> e : playerDataCache.entrySet()) {
            UUID playerId = e.getKey();
            PlayerData pd = e.getValue();

            // Owners without a PlayerRef or a valid entity ref are skipped, although their records
            // stay cached.
            PlayerRef pr = Universe.get().getPlayer(playerId);
            if (pr == null) continue;
            Ref<EntityStore> playerRef = pr.getReference();
            if (playerRef == null || !playerRef.isValid()) continue;

            for (PetData pet : pd.pets) {
                // Pets still spawning or without an entity are left to the spawn and respawn
                // paths.
                if (!pet.isActive || pet.spawning || pet.entityUuid == null) continue;

                World world = findEntityWorld(pet.entityUuid);
                if (world == null) continue;

                world.execute(() -> {
                    try {
                        Store<EntityStore> store = world.getEntityStore().getStore();
                        Ref<EntityStore> petRef = world.getEntityRef(pet.entityUuid);
                        if (petRef == null || !petRef.isValid()) return;

                        TransformComponent petXf = store.getComponent(petRef, TransformComponent.getComponentType());
                        TransformComponent playerXf = store.getComponent(playerRef, TransformComponent.getComponentType());
                        if (petXf == null || playerXf == null) return;

                        Vector3d petPos = petXf.getPosition();
                        Vector3d playerPos = playerXf.getPosition();

                        double dx = petPos.x() - playerPos.x();
                        double dz = petPos.z() - playerPos.z();
                        // Only horizontal distance counts, so a height difference never triggers a
                        // teleport. With the default 20, dx 12 and dz 16 give exactly 20, which is
                        // not farther, so the pet stays.
                        double horizGap = Math.sqrt(dx * dx + dz * dz);
                        if (horizGap > config.followTeleportDistance) {
                            // Too far: snap to just behind the owner.
                            float yaw = playerXf.getRotation().yaw();
                            // Math.sin and Math.cos take radians, so yaw is used as radians. At
                            // yaw 0 the pet goes to the owner's x and z + 2.5, at the owner's
                            // height.
                            double x = playerPos.x() - Math.sin(yaw) * 2.5;
                            double z = playerPos.z() + Math.cos(yaw) * 2.5;
                            petXf.setPosition(new Vector3d(x, playerPos.y(), z));
                        }

                        // Keep the owner marked so the NPC role follows on its own.
                        setLockedTargetByRef(petRef, store, playerRef);
                    } catch (Exception ex) { }
                });
            }
        }
    }

    /** Respawns an active pet's entity near the owner (used when the owner joins a world). */
    private void respawnNearOwner(PetData pet, UUID ownerId, PlayerRef pr) {
        // Refuses while a spawn is queued or an entity is tracked. spawning is set before
        // queueing, so a second call cannot queue another spawn, and cleared in the task, where
        // spawnPet sets it again only for a spawn it queues. Only the first world holding the
        // owner is used; if none holds the owner, nothing happens.
        if (pet.spawning || pet.entityUuid != null) return;
        for (World w : Universe.get().getWorlds().values()) {
            Ref<EntityStore> ownerRef = w.getEntityRef(ownerId);
            if (ownerRef != null && ownerRef.isValid()) {
                pet.spawning = true;
                w.execute(() -> {
                    try {
                        pet.spawning = false;
                        spawnPet(pet, ownerId, ownerRef, w, w.getEntityStore().getStore());
                    } catch (Exception e) { }
                });
                return;
            }
        }
    }

    // ===== Events =====

    private void onPlayerJoin(AddPlayerToWorldEvent event) {
        try {
            var holder = event.getHolder();
            PlayerRef pr = holder.getComponent(PlayerRef.getComponentType());
            if (pr == null) return;
            UUID playerId = pr.getUuid();

            PlayerData pd = loadPlayerData(playerId);
            pd.playerName = pr.getUsername();

            if (shop != null) shop.onPlayerJoin();

            // Re-spawn this player's first active pet whose entity is not tracked
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try {
                    World ownerWorld = findEntityWorld(playerId);
                    for (PetData pet : pd.pets) {
                        if (!pet.isActive) continue;
                        // A pet left behind in another world is taken out there and respawned
                        // beside its owner in this one.
                        if (pet.entityUuid != null && ownerWorld != null && !ownerWorld.getName().equals(pet.worldName)) {
                            despawnPetEntity(pet);
                            pet.isActive = true;
                        }
                        if (pet.entityUuid != null) continue; // still tracked
                        respawnNearOwner(pet, playerId, pr);
                        // Stopping after the first match respawns at most one pet, in line with
                        // MAX_ACTIVE.
                        break;
                    }
                } catch (Exception e) { }
            }, 2, TimeUnit.SECONDS);

            // A few seconds later, remove pet NPCs that no loaded pet record tracks.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                // This runs 2 s after the respawn task, so a respawned pet normally has its entity
                // UUID in entityToPetId first. Any pet NPC whose UUID is not yet there counts as
                // untracked.
                try { cleanupUntrackedPetNpcs(); } catch (Exception e) { }
            }, 4, TimeUnit.SECONDS);
        } catch (Exception e) { }
    }

    /**
     * Removes NPC entities with the FenmenexPets_Pet role whose UUID is not in entityToPetId.
     * Runs on each world's own thread.
     */
    private void cleanupUntrackedPetNpcs() {
        // Falls back to a fresh lookup when start left the cached index at -1.
        int roleIdx = (petRoleIndex >= 0) ? petRoleIndex : NPCPlugin.get().getIndex(PET_ROLE);
        if (roleIdx < 0) return;
        for (World w : Universe.get().getWorlds().values()) {
            w.execute(() -> {
                try {
                    Store<EntityStore> store = w.getEntityStore().getStore();
                    List<Ref<EntityStore>> candidates = new ArrayList<>();
                    // Matches are collected here and removed after the chunk walk, so the store is
                    // not changed while it is being iterated.
                    store.forEachChunk(NPCEntity.getComponentType(), (chunk, cb) -> {
                        for (int i = 0; i < chunk.size(); i++) {
                            NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                            if (npc == null) continue;
                            Role role = npc.getRole();
                            // Only NPCs with the pet role count. A pet NPC without a UUIDComponent
                            // is always removed.
                            if (role == null || role.getRoleIndex() != roleIdx) continue;
                            UUIDComponent uc = chunk.getComponent(i, UUIDComponent.getComponentType());
                            if (uc != null && entityToPetId.containsKey(uc.getUuid())) continue;
                            Ref<EntityStore> ref = chunk.getReferenceTo(i);
                            if (ref != null && ref.isValid()) candidates.add(ref);
                        }
                    });
                    for (Ref<EntityStore> ref : candidates) {
                        try {
                            if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
                        } catch (Exception e) { }
                    }
                } catch (Exception e) { }
            });
        }
    }

    private void onPlayerDisconnect(PlayerDisconnectEvent event) {
        try {
            UUID playerId = event.getPlayerRef().getUuid();
            // The record stays in playerDataCache after disconnect, so auto-saves keep writing it.
            PlayerData pd = playerDataCache.get(playerId);
            if (pd == null) return;
            for (PetData pet : pd.pets) {
                if (pet.isActive && pet.entityUuid != null) {
                    despawnPetEntity(pet);
                    // Same as shutdown: despawnPetEntity cleared the flag, and the join handler
                    // needs it set to respawn this pet.
                    pet.isActive = true; // preserve active state
                }
            }
            savePlayerData(playerId);
        } catch (Exception e) { }
    }

    // ===== Pages (thin openers; pages live in PetPages) =====

    void openManagePage(PlayerRef pr, Ref<EntityStore> ref, Store<EntityStore> store) {
        try {
            Player p = store.getComponent(ref, Player.getComponentType());
            if (p != null) p.getPageManager().openCustomPage(ref, store, new PetPages.ManagePage(pr, this));
        } catch (Exception e) { }
    }

    void openShopPage(PlayerRef pr, Ref<EntityStore> ref, Store<EntityStore> store) {
        try {
            Player p = store.getComponent(ref, Player.getComponentType());
            if (p != null) p.getPageManager().openCustomPage(ref, store, new PetPages.ShopPage(pr, this));
        } catch (Exception e) { }
    }

    void openAdminPage(PlayerRef pr, Ref<EntityStore> ref, Store<EntityStore> store) {
        try {
            Player p = store.getComponent(ref, Player.getComponentType());
            if (p != null) p.getPageManager().openCustomPage(ref, store, new PetPages.AdminPage(pr, this));
        } catch (Exception e) { }
    }

    /** Re-opens a page 200 ms later so it overwrites the closing one. */
    void reopenLater(UUID playerId, String kind) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                PlayerRef pr = Universe.get().getPlayer(playerId);
                if (pr == null) return;
                for (World w : Universe.get().getWorlds().values()) {
                    Ref<EntityStore> ref = w.getEntityRef(playerId);
                    if (ref != null && ref.isValid()) {
                        w.execute(() -> {
                            try {
                                Store<EntityStore> s = w.getEntityStore().getStore();
                                // A kind other than manage, shop or admin opens nothing.
                                if ("manage".equals(kind)) openManagePage(pr, ref, s);
                                else if ("shop".equals(kind)) openShopPage(pr, ref, s);
                                else if ("admin".equals(kind)) openAdminPage(pr, ref, s);
                            } catch (Exception e) { }
                        });
                        return;
                    }
                }
            } catch (Exception e) { }
        }, 200, TimeUnit.MILLISECONDS);
    }

    // ===== Affection (called by the FenmenexPetsAffection role action) =====

    void spawnHeartsAt(Ref<EntityStore> ref, Store<EntityStore> store) {
        try {
            TransformComponent xf = store.getComponent(ref, TransformComponent.getComponentType());
            if (xf == null) return;
            Vector3d pos = xf.getPosition();
            // Hearts particle slightly above the pet, sent to every online player.
            SpawnParticleSystem packet = new SpawnParticleSystem("Hearts",
                new Position(pos.x(), pos.y() + 0.8, pos.z()),
                null, 1.0f, null, 0f);
            // The packet goes to every player in the pet's world, not only those near the pet.
            for (PlayerRef pr : store.getExternalData().getWorld().getPlayerRefs()) {
                try { pr.getPacketHandler().writeNoCache(packet); } catch (Exception ignored) { }
            }
        } catch (Exception e) { }
    }

    /**
     * Custom Role action "FenmenexPetsAffection": shows hearts at the pet.
     * Registered under "FenmenexPetsAffection" in setup().
     */
    public static class BuilderActionPetAffection extends com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase {
        @Nonnull
        @Override
        public String getShortDescription() { return "Show affection (hearts) for a FenmenexPets pet"; }
        @Nonnull
        @Override
        public String getLongDescription() { return getShortDescription(); }
        @Nonnull
        @Override
        public com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState getBuilderDescriptorState() {
            return com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState.Stable;
        }
        @Override
        @Nonnull
        public com.hypixel.hytale.server.npc.instructions.Action build(
            @Nonnull com.hypixel.hytale.server.npc.asset.builder.BuilderSupport support) {
            return new ActionPetAffection(this);
        }
    }

    /** Runtime of BuilderActionPetAffection; returns false if the plugin instance is missing. */
    public static class ActionPetAffection extends com.hypixel.hytale.server.npc.corecomponents.ActionBase {
        public ActionPetAffection(@Nonnull BuilderActionPetAffection builder) {
            super(builder);
        }
        @Override
        public boolean execute(@Nonnull Ref<EntityStore> ref,
                               @Nonnull com.hypixel.hytale.server.npc.instructions.ExecutionSupport support,
                               com.hypixel.hytale.server.npc.sensorinfo.InfoProvider info,
                               double dt, @Nonnull Store<EntityStore> store) {
            super.execute(ref, support, info, dt, store);
            FenmenexPets plugin = FenmenexPets.get();
            if (plugin == null) return false;
            plugin.spawnHeartsAt(ref, store);
            return true;
        }
    }

}
