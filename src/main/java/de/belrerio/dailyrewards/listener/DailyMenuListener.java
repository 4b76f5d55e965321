/*
 * Turns clicks in the daily reward menu into claim attempts. Any click while an inventory with the
 * menu's holder is open is cancelled, and only a player's clicks in the top inventory go on to
 * claimReward, with reopening the menu passed as the refresh step.
 */
package de.belrerio.dailyrewards.listener;

import de.belrerio.dailyrewards.reward.DailyRewardManager;
import de.belrerio.dailyrewards.ui.DailyMenu;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class DailyMenuListener implements Listener {

    private final DailyRewardManager rewardManager;
    private final DailyMenu dailyMenu;

    public DailyMenuListener(DailyRewardManager rewardManager, DailyMenu dailyMenu) {
        this.rewardManager = rewardManager;
        this.dailyMenu = dailyMenu;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof DailyMenu.DailyMenuHolder)) {
            return;
        }
        // Cancelled before the other checks, so clicks in the player's own inventory below the
        // menu also move no items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() == null) {
            return;
        }
        if (!event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }
        // The raw slot is compared by the manager against the slot configured for the day this
        // claim would give.
        rewardManager.claimReward(player, event.getRawSlot(), () -> dailyMenu.open(player));
    }
}
