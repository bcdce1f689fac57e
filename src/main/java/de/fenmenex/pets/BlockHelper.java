package de.fenmenex.pets;

import com.hypixel.hytale.server.core.universe.world.World;

/** Block helper: sets the block at a world position to the block type with the given key. */
final class BlockHelper {
    private BlockHelper() {}

    static void setBlock(World world, int x, int y, int z, String blockTypeKey, int settings) {
        world.setBlock(x, y, z, blockTypeKey, settings);
    }
}
