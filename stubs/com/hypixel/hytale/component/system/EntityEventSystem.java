// Stand-in for the game server's entity event system: handles one event type raised by an entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.List;
import java.util.Set;

public abstract class EntityEventSystem<T, E> implements ISystem<T> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) { this.eventType = eventType; }

    public abstract void handle(int index, ArchetypeChunk<T> chunk, Store<T> store, CommandBuffer<T> buffer,
                                E event);

    public abstract Query<T> getQuery();

    public abstract Set<Dependency<T>> getDependencies();

    /** Hands the event raised by this entity to handle() when it is of this system's type. */
    public void raise(Ref<T> ref, Object event) {
        if (!eventType.isInstance(event)) return;
        handle(0, new ArchetypeChunk<>(ref.getStore(), List.of(ref)), ref.getStore(), new CommandBuffer<>(), eventType.cast(event));
    }
}
