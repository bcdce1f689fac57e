// Stand-in for the game server's sensor information.
package com.hypixel.hytale.server.npc.sensorinfo;

public interface InfoProvider {
}
