// Stand-in for the game server's entity query.
package com.hypixel.hytale.component.query;

public interface Query<T> {
}
