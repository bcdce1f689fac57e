// Stand-in for the game server's system interface.
package com.hypixel.hytale.component.system;

public interface ISystem<T> {
}
