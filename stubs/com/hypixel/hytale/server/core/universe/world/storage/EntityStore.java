// Stand-in for the game server's entity store of a world, and its registry of systems.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EntityStore {
    public static final Registry REGISTRY = new Registry();
    private final World world;
    private final Store<EntityStore> store = new Store<>(this);

    public EntityStore(World world) { this.world = world; }

    public Store<EntityStore> getStore() { return store; }

    public World getWorld() { return world; }

    public static class Registry {
        private final ComponentType<EntityStore, NonSerialized> nonSerialized = new ComponentType<>();
        private final List<ISystem<EntityStore>> systems = new CopyOnWriteArrayList<>();

        public ComponentType<EntityStore, NonSerialized> getNonSerializedComponentType() { return nonSerialized; }

        public void registerSystem(ISystem<EntityStore> system) { systems.add(system); }

        public List<ISystem<EntityStore>> getSystems() { return systems; }
    }
}
