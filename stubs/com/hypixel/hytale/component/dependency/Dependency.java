// Stand-in for the game server's system ordering dependency.
package com.hypixel.hytale.component.dependency;

public interface Dependency<T> {
}
