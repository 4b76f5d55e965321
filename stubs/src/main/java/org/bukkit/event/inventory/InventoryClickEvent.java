// Stand-in of the Paper API: a click in an open inventory view at a raw slot.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public final class InventoryClickEvent {

    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int rawSlot) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /** The top inventory for its own slots; the stand-in has no player inventory below it. */
    public Inventory getClickedInventory() {
        return rawSlot >= 0 && rawSlot < view.getTopInventory().getSize() ? view.getTopInventory() : null;
    }

    public InventoryView getView() {
        return view;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
