// Stand-in for the game server's builder support; the plugin's builders use nothing of it.
package com.hypixel.hytale.server.npc.asset.builder;

public class BuilderSupport {
}
