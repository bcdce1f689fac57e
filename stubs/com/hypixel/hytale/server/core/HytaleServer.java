// Stand-in for the game server: it makes the world "default", loads the plugin that manifest.json
// names and reads console lines from standard input (see README). It is not a game.
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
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
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import de.fenmenex.merchant.FenmenexMerchant;
import net.cfh.vault.VaultUnlocked;
import net.milkbowl.vault2.economy.Economy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, daemon("scheduler"));
    public static final EventRegistry EVENTS = new EventRegistry();
    private static final String USAGE = "lines: join NAME [WORLD] | leave NAME | op NAME | give NAME ITEM COUNT | select NAME SLOT"
            + " | tp NAME X Y Z [YAW] | NAME /COMMAND ... | click NAME N | place NAME X Y Z | interact NAME"
            + " | spawn ROLE X Y Z | entities [WORLD] | block X Y Z | money NAME AMOUNT | balance NAME | wait SECONDS | stop";

    private HytaleServer() {}

    public static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Options: --dir FOLDER (the server folder, run/ by default), --economy merchant|vault. */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of("run");
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            if (args[i].equals("--dir")) dir = Path.of(value);
            else if (args[i].equals("--economy") && value.equals("merchant")) new FenmenexMerchant();
            else if (args[i].equals("--economy") && value.equals("vault")) new VaultUnlocked();
            else {
                System.out.println("options: [--dir FOLDER] [--economy merchant|vault]");
                return;
            }
        }
        JavaPlugin plugin = load(dir);
        plugin.enable();
        World world = Universe.get().getWorld("default");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                if (!line.isBlank()) run(world, line.trim().split("\\s+"));
            } catch (IllegalStateException e) {
                System.out.println(e.getMessage());
            } catch (RuntimeException e) {
                System.out.println(USAGE);
            }
            drain();
        }
        plugin.disable();
        drain();
        for (World each : Universe.get().getWorlds().values()) each.close();
        SCHEDULED_EXECUTOR.shutdownNow();
    }

    /** Constructs the manifest's Main class with its data folder, mods/<Group>_<Name>/. */
    private static JavaPlugin load(Path dir) throws Exception {
        try (InputStream in = HytaleServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            JsonObject manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Path data = dir.resolve("mods").resolve(manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
            return (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                    .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(data));
        }
    }

    private static void drain() throws InterruptedException {
        for (World each : Universe.get().getWorlds().values()) each.drain();
    }

    private static void run(World defaultWorld, String[] w) throws InterruptedException {
        // A line about an online player runs in the world that player is in.
        PlayerRef named = w.length > 1 ? find(w[1].startsWith("/") ? w[0] : w[1]) : null;
        World world = named == null ? defaultWorld : named.getReference().getStore().getExternalData().getWorld();
        Store<EntityStore> store = world.getEntityStore().getStore();
        if (w.length > 1 && w[1].startsWith("/")) {
            PlayerRef p = online(w[0]);
            String line = String.join(" ", Arrays.copyOfRange(w, 1, w.length));
            world.execute(() -> CommandRegistry.dispatch(p, line));
            return;
        }
        switch (w[0] + "/" + w.length) {
            case "join/2", "join/3" -> {
                World to = w.length == 3 ? Universe.get().makeWorld(w[2]) : defaultWorld;
                if (named != null && world == to) throw new IllegalStateException(w[1] + " is in world " + to.getName() + " already");
                if (named != null) {
                    // A move: the player's entity leaves its world, with no disconnect.
                    world.execute(() -> world.dropPlayer(named));
                    world.drain();
                }
                to.execute(() -> to.addPlayer(w[1], uuid(w[1])));
            }
            case "leave/2" -> {
                PlayerRef p = online(w[1]);
                world.execute(() -> world.removePlayer(p));
            }
            case "op/2" -> PermissionsModule.get().grant(uuid(w[1]), "*");
            case "give/4" -> {
                PlayerRef p = online(w[1]);
                int count = Integer.parseInt(w[3]);
                world.execute(() -> {
                    Player.giveItem(new ItemStack(w[2], count, null), p.getReference(), store);
                    int has = inventory(p, store).getCombinedHotbarFirst().count(w[2]);
                    System.out.println(w[1] + " has " + has + " " + w[2]);
                });
            }
            case "select/3" -> {
                PlayerRef p = online(w[1]);
                int slot = Integer.parseInt(w[2]);
                if (slot < 0 || slot > 8) throw new IllegalArgumentException();
                world.execute(() -> inventory(p, store).setActiveHotbarSlot(slot));
            }
            case "tp/5", "tp/6" -> {
                PlayerRef p = online(w[1]);
                Vector3d to = new Vector3d(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                Float yaw = w.length == 6 ? (float) Math.toRadians(Double.parseDouble(w[5])) : null;
                world.execute(() -> {
                    TransformComponent t = store.getComponent(p.getReference(), TransformComponent.getComponentType());
                    t.setPosition(to);
                    if (yaw != null) t.setRotation(new Rotation3f(0, yaw, 0));
                    world.loadChunksAround(to);
                });
            }
            case "click/3" -> {
                PlayerRef p = online(w[1]);
                int n = Integer.parseInt(w[2]);
                world.execute(() -> {
                    Player player = store.getComponent(p.getReference(), Player.getComponentType());
                    if (!player.getPageManager().click(n, p.getReference(), store))
                        System.out.println(w[1] + " has no page binding " + n);
                });
            }
            case "place/5" -> {
                PlayerRef p = online(w[1]);
                Vector3i at = new Vector3i(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                world.execute(() -> place(world, p, at));
            }
            case "interact/2" -> {
                PlayerRef p = online(w[1]);
                world.execute(() -> interact(p, store));
            }
            case "spawn/5" -> {
                Vector3d at = new Vector3d(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                world.execute(() -> {
                    NPCPlugin npcs = NPCPlugin.get();
                    Ref<EntityStore> ref = npcs.spawnEntity(store, npcs.getOrAddIndex(w[1]), at, new Rotation3f(0, 0, 0), null, null).first();
                    System.out.println("spawned " + w[1] + " " + store.getComponent(ref, UUIDComponent.getComponentType()).getUuid());
                });
            }
            case "entities/1", "entities/2" -> {
                World in = w.length == 2 ? Universe.get().getWorld(w[1]) : world;
                in.execute(() -> entities(in.getEntityStore().getStore()));
            }
            case "block/4" -> System.out.println("block " + w[1] + " " + w[2] + " " + w[3] + ": "
                    + world.getBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            case "money/3", "balance/2" -> money(w[1], w.length == 3 ? Long.parseLong(w[2]) : null);
            case "wait/2" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
            default -> throw new IllegalArgumentException();
        }
    }

    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    private static PlayerRef find(String name) {
        for (PlayerRef p : Universe.get().getPlayers()) if (p.getUsername().equals(name)) return p;
        return null;
    }

    private static PlayerRef online(String name) {
        PlayerRef p = find(name);
        if (p == null) throw new IllegalStateException(name + " is not online");
        return p;
    }

    private static Inventory inventory(PlayerRef p, Store<EntityStore> store) {
        return store.getComponent(p.getReference(), Player.getComponentType()).getInventory();
    }

    /** Raises PlaceBlockEvent through the entity event systems; unless cancelled, the held item is placed. */
    private static void place(World world, PlayerRef p, Vector3i at) {
        Inventory inventory = inventory(p, world.getEntityStore().getStore());
        ItemStack held = inventory.getActiveHotbarItem();
        if (held == null) {
            System.out.println(p.getUsername() + " holds nothing to place");
            return;
        }
        PlaceBlockEvent event = new PlaceBlockEvent(held, at);
        for (ISystem<EntityStore> system : EntityStore.REGISTRY.getSystems())
            if (system instanceof EntityEventSystem<EntityStore, ?> events) events.raise(p.getReference(), event);
        if (event.isCancelled()) return;
        world.setBlock(at.x, at.y, at.z, held.getItemId(), 0);
        inventory.removeOneFromHand();
    }

    private static List<Ref<EntityStore>> npcs(Store<EntityStore> store) {
        List<Ref<EntityStore>> refs = new ArrayList<>();
        store.forEachChunk(NPCEntity.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) refs.add(chunk.getReferenceTo(i));
        });
        return refs;
    }

    private static Vector3d position(Ref<EntityStore> ref, Store<EntityStore> store) {
        return store.getComponent(ref, TransformComponent.getComponentType()).getPosition();
    }

    /** Interacts with the nearest NPC within 5 blocks. */
    private static void interact(PlayerRef p, Store<EntityStore> store) {
        Vector3d me = position(p.getReference(), store);
        npcs(store).stream().filter(ref -> position(ref, store).distance(me) <= 5)
                .min(Comparator.comparingDouble(ref -> position(ref, store).distance(me)))
                .ifPresentOrElse(ref -> NPCPlugin.get().interact(ref, p.getReference(), store),
                        () -> System.out.println("no NPC within 5 blocks of " + p.getUsername()));
    }

    private static void entities(Store<EntityStore> store) {
        List<Ref<EntityStore>> refs = npcs(store);
        for (Ref<EntityStore> ref : refs) {
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            Ref<EntityStore> target = store.getComponent(ref, MarkedEntitySupport.getComponentType()).getMarkedEntity("LockedTarget");
            PlayerRef owner = target == null ? null : store.getComponent(target, PlayerRef.getComponentType());
            Vector3d at = t.getPosition();
            System.out.println(String.format(Locale.ROOT, "npc %s role=%s appearance=%s pos=%.2f %.2f %.2f yaw=%d target=%s",
                    store.getComponent(ref, UUIDComponent.getComponentType()).getUuid(), npc.getRoleName(),
                    npc.getAppearance(), at.x(), at.y(), at.z(), Math.round(Math.toDegrees(t.getRotation().yaw())),
                    owner == null ? "-" : owner.getUsername()));
        }
        System.out.println(refs.size() + " NPCs");
    }

    /** Sets (amount given) and prints the player's balance in the loaded economy stand-in. */
    private static void money(String name, Long amount) {
        UUID id = uuid(name);
        FenmenexMerchant merchant = FenmenexMerchant.get();
        Economy vault = VaultUnlocked.services().economy();
        if (merchant != null && amount != null) {
            merchant.removeBalance(id, merchant.getBalance(id));
            merchant.addBalance(id, amount);
        } else if (vault != null && amount != null) {
            vault.withdraw("console", id, vault.getBalance("console", id));
            vault.deposit("console", id, BigDecimal.valueOf(amount));
        }
        if (merchant != null) System.out.println(name + " balance " + merchant.getBalance(id));
        else if (vault != null) System.out.println(name + " balance " + vault.getBalance("console", id));
        else System.out.println("no economy loaded (start with --economy merchant|vault)");
    }
}
