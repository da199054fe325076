// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;

/** A player's inventory sections; the active hotbar slot is the first. */
public class Inventory {
    private final ItemContainer hotbar = new SimpleItemContainer((short) 9);
    private final ItemContainer storage = new SimpleItemContainer((short) 36);
    private final ItemContainer backpack = new SimpleItemContainer((short) 0);
    private final ItemContainer armor = new SimpleItemContainer((short) 4);
    private final ItemContainer utility = new SimpleItemContainer((short) 4);

    public ItemContainer getHotbar() { return hotbar; }

    public ItemContainer getStorage() { return storage; }

    public ItemContainer getBackpack() { return backpack; }

    public ItemContainer getArmor() { return armor; }

    public ItemContainer getUtility() { return utility; }

    public byte getActiveHotbarSlot() { return 0; }
}
