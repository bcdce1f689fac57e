// Stand-in for the game server's player inventory: 9 hotbar slots, then the storage.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

public class Inventory {
    private final ItemContainer combined = new ItemContainer(9 + 36);
    private int activeHotbarSlot;

    public ItemContainer getCombinedHotbarFirst() { return combined; }

    public ItemStack getActiveHotbarItem() { return combined.getItemStack(activeHotbarSlot); }

    public void setActiveHotbarSlot(int slot) { activeHotbarSlot = slot; }

    /** Takes one item out of the active hotbar slot. */
    public void removeOneFromHand() { combined.removeFromSlot(activeHotbarSlot, 1); }
}
