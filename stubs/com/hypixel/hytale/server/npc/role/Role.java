// Stand-in for the game server's NPC role: its index, name and role file.
package com.hypixel.hytale.server.npc.role;

import com.google.gson.JsonObject;

public class Role {
    private final int roleIndex;
    public final String name;
    public final JsonObject json;

    public Role(int roleIndex, String name, JsonObject json) {
        this.roleIndex = roleIndex;
        this.name = name;
        this.json = json;
    }

    public int getRoleIndex() { return roleIndex; }
}
