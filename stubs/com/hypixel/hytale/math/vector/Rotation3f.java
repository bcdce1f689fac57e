// Stand-in for the game server's rotation (angles in radians).
package com.hypixel.hytale.math.vector;

public class Rotation3f {
    private final float yaw;

    public Rotation3f(float pitch, float yaw, float roll) {
        this.yaw = yaw;
    }

    public float yaw() { return yaw; }
}
