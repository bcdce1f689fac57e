// Stand-in for the game server's item container: slots that count, add and remove by item id.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int size) { slots = new ItemStack[size]; }

    public synchronized ItemStack getItemStack(int slot) { return slots[slot]; }

    public synchronized int count(String itemId) {
        int n = 0;
        for (ItemStack s : slots) if (s != null && s.getItemId().equals(itemId)) n += s.getQuantity();
        return n;
    }

    public boolean containsItemStacksStackableWith(ItemStack stack) {
        return count(stack.getItemId()) >= stack.getQuantity();
    }

    /** Stacks onto a slot holding the same item, else into the first empty slot (hotbar first). */
    public synchronized void addItemStack(ItemStack stack) {
        if (stack.isEmpty()) return;
        int free = -1;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getItemId().equals(stack.getItemId())) {
                slots[i] = new ItemStack(stack.getItemId(), slots[i].getQuantity() + stack.getQuantity(), null);
                return;
            }
            if (slots[i] == null && free < 0) free = i;
        }
        if (free < 0) throw new IllegalStateException("inventory full");
        slots[free] = stack;
    }

    /** Removes the stack's quantity of its item, slot by slot from the first. */
    public synchronized void removeItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] != null && slots[i].getItemId().equals(stack.getItemId())) {
                int take = Math.min(left, slots[i].getQuantity());
                removeFromSlot(i, take);
                left -= take;
            }
        }
    }

    public synchronized void removeFromSlot(int slot, int amount) {
        ItemStack s = slots[slot];
        slots[slot] = s.getQuantity() > amount ? new ItemStack(s.getItemId(), s.getQuantity() - amount, null) : null;
    }
}
