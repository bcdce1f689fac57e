// Stand-in for the game server's NPC action builder.
package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.instructions.Action;

public abstract class BuilderActionBase {
    public abstract String getShortDescription();

    public abstract String getLongDescription();

    public abstract BuilderDescriptorState getBuilderDescriptorState();

    public abstract Action build(BuilderSupport support);

    /** Reads the action's settings from the role file; the base action has none. */
    public BuilderActionBase readConfig(JsonElement config) { return this; }
}
