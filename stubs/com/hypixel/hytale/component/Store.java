// Stand-in for the game server's entity store: holds entities (a Ref each) with their components.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class Store<T> {
    private final T externalData;
    private final List<Ref<T>> refs = new CopyOnWriteArrayList<>();

    public Store(T externalData) { this.externalData = externalData; }

    public T getExternalData() { return externalData; }

    public Ref<T> addEntity(Holder<T> holder) {
        Ref<T> ref = new Ref<>(this, holder.components);
        refs.add(ref);
        return ref;
    }

    @SuppressWarnings("unchecked")
    public <C> C getComponent(Ref<T> ref, ComponentType<T, C> type) {
        return ref.valid ? (C) ref.components.get(type) : null;
    }

    public <C> void putComponent(Ref<T> ref, ComponentType<T, C> type, C component) {
        ref.components.put(type, component);
    }

    public void removeEntity(Ref<T> ref, RemoveReason reason) {
        refs.remove(ref);
        ref.valid = false;
    }

    public Archetype<T> getArchetype(Ref<T> ref) { return new Archetype<>(ref.components.keySet()); }

    /** Hands every entity having the component type over in one chunk. */
    public void forEachChunk(ComponentType<T, ?> type, BiConsumer<ArchetypeChunk<T>, CommandBuffer<T>> consumer) {
        List<Ref<T>> having = new ArrayList<>();
        for (Ref<T> ref : refs) if (ref.components.containsKey(type)) having.add(ref);
        if (!having.isEmpty()) consumer.accept(new ArchetypeChunk<>(this, having), new CommandBuffer<>());
    }
}
