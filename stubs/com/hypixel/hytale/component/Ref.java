// Stand-in for the game server's entity reference: one entity of a Store, with its components.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Ref<T> {
    private final Store<T> store;
    final Map<ComponentType<T, ?>, Object> components = new ConcurrentHashMap<>();
    volatile boolean valid = true;

    Ref(Store<T> store, Map<ComponentType<T, ?>, Object> components) {
        this.store = store;
        this.components.putAll(components);
    }

    public boolean isValid() { return valid; }

    public Store<T> getStore() { return store; }
}
