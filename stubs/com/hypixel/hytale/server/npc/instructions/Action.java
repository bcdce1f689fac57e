// Stand-in for the game server's NPC action.
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

public interface Action {
    boolean execute(Ref<EntityStore> ref, ExecutionSupport support, InfoProvider info, double dt, Store<EntityStore> store);
}
