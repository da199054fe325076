// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** The outcome of adding a stack: what did not fit, or null. */
public record ItemStackTransaction(ItemStack getRemainder) {
}
