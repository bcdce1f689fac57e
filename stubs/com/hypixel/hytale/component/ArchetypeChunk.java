// Stand-in for the game server's archetype chunk: a run of entities handed to a system or a walk.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<T> {
    private final Store<T> store;
    private final List<Ref<T>> refs;

    public ArchetypeChunk(Store<T> store, List<Ref<T>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() { return refs.size(); }

    public <C> C getComponent(int index, ComponentType<T, C> type) { return store.getComponent(refs.get(index), type); }

    public Ref<T> getReferenceTo(int index) { return refs.get(index); }
}
