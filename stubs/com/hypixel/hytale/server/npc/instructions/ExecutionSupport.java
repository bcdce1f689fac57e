// Stand-in for the game server's NPC execution support: who the NPC is interacting with.
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ExecutionSupport {
    private final StateSupport stateSupport;

    public ExecutionSupport(Ref<EntityStore> interactionIterationTarget) {
        this.stateSupport = new StateSupport(interactionIterationTarget);
    }

    public StateSupport getStateSupport() { return stateSupport; }

    public static class StateSupport {
        private final Ref<EntityStore> interactionIterationTarget;

        StateSupport(Ref<EntityStore> interactionIterationTarget) {
            this.interactionIterationTarget = interactionIterationTarget;
        }

        public Ref<EntityStore> getInteractionIterationTarget() { return interactionIterationTarget; }
    }
}
