// Stand-in for the game server's marked-entity slots of an NPC (such as its "LockedTarget").
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkedEntitySupport {
    private static final ComponentType<EntityStore, MarkedEntitySupport> TYPE = new ComponentType<>();
    private final Map<String, Ref<EntityStore>> marked = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, MarkedEntitySupport> getComponentType() { return TYPE; }

    public void setMarkedEntity(String slot, Ref<EntityStore> ref) { marked.put(slot, ref); }

    public Ref<EntityStore> getMarkedEntity(String slot) { return marked.get(slot); }
}
