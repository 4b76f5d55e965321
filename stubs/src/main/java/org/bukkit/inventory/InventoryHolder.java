// Stand-in of the Paper API: the owner an inventory is created for.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
