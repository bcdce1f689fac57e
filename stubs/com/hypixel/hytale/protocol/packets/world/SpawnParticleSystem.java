// Stand-in for the game server's particle packet; it prints as it would be sent.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Position;

public class SpawnParticleSystem {
    private final String particleSystemId;
    private final Position position;
    private final float scale;

    public SpawnParticleSystem(String particleSystemId, Position position, Object rotation, float scale,
                               Object color, float delay) {
        this.particleSystemId = particleSystemId;
        this.position = position;
        this.scale = scale;
    }

    @Override
    public String toString() { return "SpawnParticleSystem " + particleSystemId + " at " + position + " scale " + scale; }
}
