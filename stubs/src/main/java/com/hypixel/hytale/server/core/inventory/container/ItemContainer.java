// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** A fixed number of item slots. */
public abstract class ItemContainer {
    private final ItemStack[] slots;

    protected ItemContainer(short capacity) { this.slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    public synchronized ItemStack getItemStack(short slot) { return slots[slot]; }

    public synchronized void clear() { java.util.Arrays.fill(slots, null); }

    /** Puts the stack into an empty slot; false when the slot is taken. */
    public synchronized boolean addItemStackToSlot(short slot, ItemStack stack) {
        if (slots[slot] != null && !slots[slot].isEmpty()) return false;
        slots[slot] = stack;
        return true;
    }

    public synchronized ItemStack removeItemStackFromSlot(short slot) {
        ItemStack old = slots[slot];
        slots[slot] = null;
        return old;
    }

    /** Replaces the slot's stack when it still is the expected one. */
    public synchronized boolean replaceItemStackInSlot(short slot, ItemStack expected, ItemStack replacement) {
        if (slots[slot] != expected) return false;
        slots[slot] = replacement;
        return true;
    }

    /** The first empty slot, or -1. */
    public synchronized short firstEmptySlot() {
        for (short i = 0; i < slots.length; i++) if (slots[i] == null || slots[i].isEmpty()) return i;
        return -1;
    }
}
