// Stand-in for the game server's chunk math: chunks are 32 blocks wide.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {}

    public static int chunkCoordinate(double block) { return (int) Math.floor(block) >> 5; }
}
