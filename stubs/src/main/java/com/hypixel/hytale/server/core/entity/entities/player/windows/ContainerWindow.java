// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** A window showing an item container. */
public class ContainerWindow extends Window {
    private final ItemContainer container;

    public ContainerWindow(ItemContainer container) { this.container = container; }

    public ItemContainer getItemContainer() { return container; }
}
