// Stand-in for the game server's archetype: the set of component types an entity has.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public class Archetype<T> implements Query<T> {
    private final Set<ComponentType<T, ?>> types;

    Archetype(Set<ComponentType<T, ?>> types) { this.types = Set.copyOf(types); }

    public static <T> Archetype<T> empty() { return new Archetype<>(Set.of()); }

    public boolean contains(ComponentType<T, ?> type) { return types.contains(type); }
}
