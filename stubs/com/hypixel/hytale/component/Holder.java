// Stand-in for the game server's entity holder: the components of an entity not yet in a Store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<T> {
    final Map<ComponentType<T, ?>, Object> components = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <C> C getComponent(ComponentType<T, C> type) { return (C) components.get(type); }

    public <C> Holder<T> putComponent(ComponentType<T, C> type, C component) {
        components.put(type, component);
        return this;
    }
}
