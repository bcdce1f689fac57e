// Stand-in for the game server's component type: an identity key for one kind of component.
package com.hypixel.hytale.component;

public final class ComponentType<T, C> {
}
