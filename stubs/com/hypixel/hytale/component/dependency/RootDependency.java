// Stand-in for the game server's root dependency; the stand-in runs systems in registration order.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<T> implements Dependency<T> {
    public static <T> Set<Dependency<T>> lastSet() { return Set.of(new RootDependency<>()); }
}
