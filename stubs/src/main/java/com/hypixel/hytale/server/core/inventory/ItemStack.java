// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.inventory;

/** An immutable stack of one item, with durability when the item has any. */
public class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;

    public ItemStack(String itemId, int quantity, Object metadata) { this(itemId, quantity, 0, 0); }

    public ItemStack(String itemId, int quantity, double durability, double maxDurability) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
    }

    public String getItemId() { return itemId; }

    public int getQuantity() { return quantity; }

    public boolean isEmpty() { return quantity <= 0 || itemId == null || itemId.equals("Empty"); }

    public double getDurability() { return durability; }

    public double getMaxDurability() { return maxDurability; }

    public ItemStack withDurability(double value) { return new ItemStack(itemId, quantity, value, maxDurability); }

    @Override
    public String toString() {
        return quantity + "x " + itemId + (maxDurability > 0 ? " (" + durability + "/" + maxDurability + ")" : "");
    }
}
