/*
 * Defines the /gpets command tree: a root command plus ten subcommands, each holding the shared
 * FenmenexPets instance. Player subcommands follow one path. They load the caller's PlayerData by
 * UUID, look up a pet by the name argument, check its active state, call a spawn or despawn
 * helper, and save the data. The OP subcommands give or remove the shop block, reload config, or
 * scan nearby NPCs, and each checks FenmenexPets.isOp inside execute. Scan runs its entity work
 * later, in a task queued on the world.
 */
package de.fenmenex.pets;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/** All FenmenexPets commands. */
class PetCommands {

    /**
     * Root command. Its constructor registers every subcommand, and running it alone opens the
     * caller's pet management page.
     */
    public static class GpetsCommand extends AbstractPlayerCommand {
        private final FenmenexPets plugin;

        public GpetsCommand(FenmenexPets plugin) {
            super("gpets", "FenmenexPets - peaceful companion pets");
            // Every command in this file calls requireNoPermission, so the command system lets
            // anyone run it. Admin-only commands rely entirely on their own isOp check in execute.
            requireNoPermission();
            this.plugin = plugin;
            addSubCommand(new ShopCmd(plugin));
            addSubCommand(new AdminCmd(plugin));
            addSubCommand(new CallCmd(plugin));
            addSubCommand(new DismissCmd(plugin));
            addSubCommand(new ReleaseCmd(plugin));
            addSubCommand(new ListCmd(plugin));
            addSubCommand(new GiveShopCmd(plugin));
            addSubCommand(new ShopRemoveCmd(plugin));
            addSubCommand(new ReloadCmd(plugin));
            addSubCommand(new ScanCmd(plugin));
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            plugin.openManagePage(playerRef, ref, store);
        }
    }

    public static class ShopCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;

        public ShopCmd(FenmenexPets plugin) {
            super("shop", "Open the pet buy menu");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            plugin.openShopPage(playerRef, ref, store);
        }
    }

    public static class AdminCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;

        public AdminCmd(FenmenexPets plugin) {
            super("admin", "Open pet shop settings (OP)");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Returning before openAdminPage means a non-OP only ever gets the text reply and
            // never the settings page.
            if (!FenmenexPets.isOp(playerRef)) {
                context.sendMessage(Message.raw("OP only."));
                return;
            }
            plugin.openAdminPage(playerRef, ref, store);
        }
    }

    /**
     * Checks run in order: the pet exists, it is not already out, and the active cap is not
     * reached. Only after all three pass is the pet spawned.
     */
    public static class CallCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;
        private final RequiredArg<String> nameArg;

        public CallCmd(FenmenexPets plugin) {
            super("call", "Summon an owned pet");
            requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Pet name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            FenmenexPets.PlayerData data = plugin.loadPlayerData(uuid);
            // A null result means none of the caller's pets matches the given name. The same
            // lookup is used by dismiss and release.
            FenmenexPets.PetData pet = plugin.findPet(data, nameArg.get(context));
            if (pet == null) { context.sendMessage(Message.raw("Pet not found. /gpets list")); return; }
            if (pet.isActive) { context.sendMessage(Message.raw("That pet is already out.")); return; }
            // Compares the number of currently active pets against FenmenexPets.MAX_ACTIVE.
            // Reaching the cap refuses the summon before any entity is spawned.
            if (plugin.countActive(data) >= FenmenexPets.MAX_ACTIVE) {
                context.sendMessage(Message.raw("You can only have one pet out. Dismiss it first.")); return;
            }
            plugin.spawnPet(pet, uuid, ref, world, store);
            // Saving after spawnPet persists whatever spawnPet changed on the pet record for this
            // player.
            plugin.savePlayerData(uuid);
            context.sendMessage(Message.raw("Summoned " + pet.name + "."));
        }
    }

    public static class DismissCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;
        private final RequiredArg<String> nameArg;

        public DismissCmd(FenmenexPets plugin) {
            super("dismiss", "Send the active pet away");
            requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Pet name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            FenmenexPets.PlayerData data = plugin.loadPlayerData(uuid);
            FenmenexPets.PetData pet = plugin.findPet(data, nameArg.get(context));
            if (pet == null) { context.sendMessage(Message.raw("Pet not found.")); return; }
            // Only an active pet has an entity to take out, so an idle pet is rejected before
            // despawnPetEntity is called.
            if (!pet.isActive) { context.sendMessage(Message.raw("That pet is not out.")); return; }
            plugin.despawnPetEntity(pet);
            plugin.savePlayerData(uuid);
            context.sendMessage(Message.raw("Dismissed " + pet.name + "."));
        }
    }

    public static class ReleaseCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;
        private final RequiredArg<String> nameArg;

        public ReleaseCmd(FenmenexPets plugin) {
            super("release", "Permanently release a pet (frees a slot)");
            requireNoPermission();
            this.plugin = plugin;
            this.nameArg = withRequiredArg("name", "Pet name", ArgTypes.STRING);
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            UUID uuid = playerRef.getUuid();
            FenmenexPets.PlayerData data = plugin.loadPlayerData(uuid);
            FenmenexPets.PetData pet = plugin.findPet(data, nameArg.get(context));
            if (pet == null) { context.sendMessage(Message.raw("Pet not found.")); return; }
            // An active pet's entity is despawned before its record is dropped, so no live pet is
            // left without an owning record. An idle pet skips this step.
            if (pet.isActive) plugin.despawnPetEntity(pet);
            // Removing the record lowers data.pets.size(), which frees a slot against
            // plugin.maxOwned() as shown by the list command.
            data.pets.remove(pet);
            plugin.savePlayerData(uuid);
            context.sendMessage(Message.raw("Released " + pet.name + "."));
        }
    }

    public static class ListCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;

        public ListCmd(FenmenexPets plugin) {
            super("list", "List your pets");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            FenmenexPets.PlayerData data = plugin.loadPlayerData(playerRef.getUuid());
            // An empty list gets a single hint line and no header.
            if (data.pets.isEmpty()) {
                context.sendMessage(Message.raw("You have no pets. Buy one at a Pet Shop!"));
                return;
            }
            // Header shows owned count over the cap, for example 2 pets with a cap of 5 prints
            // "=== Your Pets (2/5) ===".
            context.sendMessage(Message.raw("=== Your Pets (" + data.pets.size() + "/" + plugin.maxOwned() + ") ==="));
            for (FenmenexPets.PetData pet : data.pets) {
                // One line per pet in list order, for example a pet named Rex of type "Pig_Wild"
                // that is not out prints "  Rex (Pig Wild) [IDLE]".
                context.sendMessage(Message.raw("  " + pet.name + " (" + PetCatalog.displayName(pet.type) + ") "
                        + (pet.isActive ? "[ACTIVE]" : "[IDLE]")));
            }
        }
    }

    public static class GiveShopCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;

        public GiveShopCmd(FenmenexPets plugin) {
            super("giveshop", "Give yourself a Pet Shop block (OP)");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!FenmenexPets.isOp(playerRef)) {
                context.sendMessage(Message.raw("OP only."));
                return;
            }
            try {
                Player player = store.getComponent(ref, Player.getComponentType());
                // A caller without a Player component gets no item and no reply.
                if (player == null) return;
                // Always one shop block, added through Player.giveItem to the caller's inventory.
                Player.giveItem(new ItemStack("FenmenexPetsShopBlock", 1, null), ref, store);
                context.sendMessage(Message.raw("Placed a Pet Shop block in your inventory. Place it to spawn the shop."));
            } catch (Exception e) {
                context.sendMessage(Message.raw("Could not give the shop block."));
            }
        }
    }

    public static class ShopRemoveCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;

        public ShopRemoveCmd(FenmenexPets plugin) {
            super("shopremove", "Remove the nearest Pet Shop (OP)");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!FenmenexPets.isOp(playerRef)) {
                context.sendMessage(Message.raw("OP only."));
                return;
            }
            // The caller's position is the centre of the nearest-shop search, so without a
            // transform nothing can be removed.
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (t == null) { context.sendMessage(Message.raw("Could not read your position.")); return; }
            Vector3d pos = t.getPosition();
            // The 6.0 radius matches the "within 6 blocks" reply. The block is refunded only when
            // a shop was actually removed.
            if (plugin.shop.removeNearestShop(world, pos, 6.0)) {
                try {
                    Player player = store.getComponent(ref, Player.getComponentType());
                    if (player != null)
                        Player.giveItem(new ItemStack("FenmenexPetsShopBlock", 1, null), ref, store);
                } catch (Exception ignored) {}
                context.sendMessage(Message.raw("Removed the nearest Pet Shop and refunded the block."));
            } else {
                context.sendMessage(Message.raw("No Pet Shop within 6 blocks."));
            }
        }
    }

    /** Diagnostic: counts all NPCs within 20 blocks grouped by role name. EntityStore calls go on the
     *  world thread. */
    public static class ScanCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;

        public ScanCmd(FenmenexPets plugin) {
            super("scan", "Count nearby NPCs by role (OP debug)");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!FenmenexPets.isOp(playerRef)) { context.sendMessage(Message.raw("OP only.")); return; }
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (t == null) { context.sendMessage(Message.raw("No position.")); return; }
            // The position is read before the task is queued, and the captured value is what the
            // distance check uses.
            Vector3d my = t.getPosition();
            // Replies inside the task go through playerRef, because the task runs later on the
            // world's thread.
            world.execute(() -> {
                try {
                    Store<EntityStore> worldStore = world.getEntityStore().getStore();
                    Map<String, Integer> counts = new TreeMap<>();
                    // A one-element array lets the chunk lambda increment the total, since lambdas
                    // cannot assign captured locals.
                    int[] total = {0};
                    // Visits each chunk holding entities with an NPCEntity component. The index i
                    // walks the entities within that chunk.
                    worldStore.forEachChunk(NPCEntity.getComponentType(), (chunk, cb) -> {
                        for (int i = 0; i < chunk.size(); i++) {
                            NPCEntity npc = chunk.getComponent(i, NPCEntity.getComponentType());
                            if (npc == null) continue;
                            TransformComponent tc = chunk.getComponent(i, TransformComponent.getComponentType());
                            if (tc == null) continue;
                            Vector3d p = tc.getPosition();
                            double dx = p.x() - my.x(), dy = p.y() - my.y(), dz = p.z() - my.z();
                            // Compares squared distance to 400 to avoid a square root. For example
                            // dx=12, dy=0, dz=16 gives 144+0+256=400, which is not greater than
                            // 400, so an NPC exactly 20 blocks away is counted.
                            if (dx * dx + dy * dy + dz * dz > 20 * 20) continue;
                            String role = npc.getRoleName();
                            // TreeMap keeps roles in alphabetical order for the output. NPCs with
                            // a null role name are grouped under "?".
                            counts.merge(role != null ? role : "?", 1, Integer::sum);
                            total[0]++;
                        }
                    });
                    playerRef.sendMessage(Message.raw("=== NPCs within 20 blocks: " + total[0] + " ==="));
                    for (Map.Entry<String, Integer> e : counts.entrySet())
                        playerRef.sendMessage(Message.raw("  " + e.getValue() + "x " + e.getKey()));
                } catch (Exception e) {
                    playerRef.sendMessage(Message.raw("scan error: " + e.getMessage()));
                }
            });
        }
    }

    public static class ReloadCmd extends AbstractPlayerCommand {
        private final FenmenexPets plugin;

        public ReloadCmd(FenmenexPets plugin) {
            super("reload", "Reload FenmenexPets config (OP)");
            requireNoPermission();
            this.plugin = plugin;
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!FenmenexPets.isOp(playerRef)) {
                context.sendMessage(Message.raw("OP only."));
                return;
            }
            // The reply reports the size of enabledCreatures() as read after loadConfig has run.
            plugin.loadConfig();
            context.sendMessage(Message.raw("FenmenexPets config reloaded. Enabled pets: " + plugin.enabledCreatures().size()));
        }
    }
}
