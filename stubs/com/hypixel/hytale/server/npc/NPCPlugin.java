// Stand-in for the game server's NPC module: roles from the asset pack (Server/NPC/Roles/<ROLE>.json),
// spawning, and the interaction actions that plugins register.
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.joml.Vector3d;

public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final Map<String, Supplier<? extends BuilderActionBase>> actions = new ConcurrentHashMap<>();
    private final List<Role> roles = new CopyOnWriteArrayList<>();

    public static NPCPlugin get() { return INSTANCE; }

    public void registerCoreComponentType(String name, Supplier<? extends BuilderActionBase> builder) {
        actions.put(name, builder);
    }

    /** The role's index, or -1 when it has no role file and was never spawned from the console. */
    public synchronized int getIndex(String roleName) {
        for (Role role : roles) if (role.name.equals(roleName)) return role.getRoleIndex();
        try (InputStream in = NPCPlugin.class.getClassLoader().getResourceAsStream("Server/NPC/Roles/" + roleName + ".json")) {
            return in == null ? -1 : addRole(roleName, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            return -1;
        }
    }

    /** The role's index, making a role with no settings when it has none (the console's spawn). */
    public synchronized int getOrAddIndex(String roleName) {
        int index = getIndex(roleName);
        return index >= 0 ? index : addRole(roleName, new JsonObject());
    }

    private int addRole(String roleName, JsonObject json) {
        roles.add(new Role(roles.size(), roleName, json));
        return roles.size() - 1;
    }

    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Object spawnConfig, Object callback) {
        NPCEntity npc = new NPCEntity(roles.get(roleIndex));
        Holder<EntityStore> holder = new Holder<EntityStore>()
                .putComponent(NPCEntity.getComponentType(), npc)
                .putComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation))
                .putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()))
                .putComponent(MarkedEntitySupport.getComponentType(), new MarkedEntitySupport());
        return Pair.of(store.addEntity(holder), npc);
    }

    /** Runs each registered action that the NPC's role names under its InteractionInstruction. */
    public void interact(Ref<EntityStore> npcRef, Ref<EntityStore> playerRef, Store<EntityStore> store) {
        Role role = store.getComponent(npcRef, NPCEntity.getComponentType()).getRole();
        runActions(role.json.get("InteractionInstruction"), npcRef, playerRef, store);
    }

    private void runActions(JsonElement element, Ref<EntityStore> npcRef, Ref<EntityStore> playerRef, Store<EntityStore> store) {
        if (element == null) return;
        if (element.isJsonArray()) for (JsonElement e : element.getAsJsonArray()) runActions(e, npcRef, playerRef, store);
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        JsonElement type = object.get("Type");
        Supplier<? extends BuilderActionBase> builder = type != null && type.isJsonPrimitive() ? actions.get(type.getAsString()) : null;
        if (builder != null)
            builder.get().readConfig(object).build(new BuilderSupport())
                    .execute(npcRef, new ExecutionSupport(playerRef), null, 0, store);
        for (Map.Entry<String, JsonElement> e : object.entrySet()) runActions(e.getValue(), npcRef, playerRef, store);
    }
}
