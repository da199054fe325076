// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.inventory.container;

/** A plain container of the given size. */
public class SimpleItemContainer extends ItemContainer {
    public SimpleItemContainer(short capacity) { super(capacity); }
}
