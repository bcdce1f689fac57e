// Stand-in for the game server's builder state.
package com.hypixel.hytale.server.npc.asset.builder;

public enum BuilderDescriptorState { Stable }
