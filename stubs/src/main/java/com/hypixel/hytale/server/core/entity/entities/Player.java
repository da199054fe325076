// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The player entity: inventory and open pages. */
public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");

    private final Inventory inventory = new Inventory();
    private final PageManager pageManager;

    public Player(PlayerRef playerRef) { this.pageManager = new PageManager(playerRef); }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public Inventory getInventory() { return inventory; }

    public PageManager getPageManager() { return pageManager; }

    /** Puts the stack into the first free hotbar slot, else the first free storage slot. */
    public static ItemStackTransaction giveItem(ItemStack stack, Ref<EntityStore> ref,
                                                ComponentAccessor<EntityStore> accessor) {
        Player player = accessor.getComponent(ref, TYPE);
        if (player == null) return new ItemStackTransaction(stack);
        for (ItemContainer section : new ItemContainer[]{player.inventory.getHotbar(), player.inventory.getStorage()}) {
            short slot = section.firstEmptySlot();
            if (slot >= 0 && section.addItemStackToSlot(slot, stack)) return new ItemStackTransaction(null);
        }
        return new ItemStackTransaction(stack);
    }
}
