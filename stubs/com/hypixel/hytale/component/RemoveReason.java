// Stand-in for the game server's reason for removing an entity.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE }
