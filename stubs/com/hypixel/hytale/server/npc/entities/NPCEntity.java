// Stand-in for the game server's NPC component: its role and the appearance (model) it shows.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public class NPCEntity {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>();
    private final Role role;
    private volatile String appearance;

    public NPCEntity(Role role) { this.role = role; }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public Role getRole() { return role; }

    public String getRoleName() { return role.name; }

    public String getAppearance() { return appearance; }

    public static void setAppearance(Ref<EntityStore> ref, String model, Store<EntityStore> store) {
        store.getComponent(ref, TYPE).appearance = model;
    }
}
