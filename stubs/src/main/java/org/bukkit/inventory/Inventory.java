// Stand-in of the Paper API: a titled chest inventory that keeps its holder and items.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/**
 * Holds a plain slot array built directly, not through the server as in Paper.
 */
public final class Inventory {

    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public int getSize() {
        return items.length;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component getTitle() {
        return title;
    }
}
