// Stand-in of the Paper API: what a player has open; the top inventory is the opened one.
package org.bukkit.inventory;

public final class InventoryView {

    private final Inventory topInventory;

    public InventoryView(Inventory topInventory) {
        this.topInventory = topInventory;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }
}
