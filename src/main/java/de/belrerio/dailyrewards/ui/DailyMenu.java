/*
 * Builds and opens a per-player daily rewards inventory. open loads the player's reward data
 * asynchronously through the reward manager, and openWithData then builds the menu from it.
 * openWithData creates an inventory owned by a DailyMenuHolder and may fill every slot with a
 * filler item. It then places one item per configured reward day, chosen by that day's claim
 * state, and adds an optional info item. createConfiguredItem turns a config and language path
 * into an item whose name and lore have placeholders applied with the given streak and day.
 */
package de.belrerio.dailyrewards.ui;

import de.belrerio.dailyrewards.DailyRewardsPlugin;
import de.belrerio.dailyrewards.config.ConfigManager;
import de.belrerio.dailyrewards.database.PlayerRewardData;
import de.belrerio.dailyrewards.language.LanguageManager;
import de.belrerio.dailyrewards.reward.DailyRewardManager;
import de.belrerio.dailyrewards.util.PlaceholderUtil;
import de.belrerio.dailyrewards.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class DailyMenu {

    private final DailyRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final LanguageManager languageManager;
    private final DailyRewardManager rewardManager;

    public DailyMenu(
        DailyRewardsPlugin plugin,
        ConfigManager configManager,
        LanguageManager languageManager,
        DailyRewardManager rewardManager
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.languageManager = languageManager;
        this.rewardManager = rewardManager;
    }

    /**
     * The load call takes two callbacks: success builds the menu from the loaded data, while
     * failure sends the localized "database-error" message and opens no inventory.
     */
    public void open(Player player) {
        rewardManager.loadPlayerDataAsync(
            player.getUniqueId(),
            data -> openWithData(player, data),
            () -> player.sendMessage(TextUtil.color(languageManager.getMessage("database-error")))
        );
    }

    private void openWithData(Player player, PlayerRewardData data) {
        int size = configManager.getGuiSize();
        Component title = TextUtil.color(languageManager.getText("gui.title", "&8Daily Rewards"));
        Inventory inventory = Bukkit.createInventory(new DailyMenuHolder(), size, title);

        // Filler goes in first so that reward and info items placed later overwrite it in their
        // own slots; it is built with streak 0 and the next reward day as placeholder values.
        if (configManager.isFillerEnabled()) {
            ItemStack filler = createConfiguredItem(
                player,
                "gui.filler",
                0,
                rewardManager.getNextRewardDay(data),
                Material.GRAY_STAINED_GLASS_PANE
            );
            for (int slot = 0; slot < size; slot++) {
                inventory.setItem(slot, filler);
            }
        }

        int nextRewardDay = rewardManager.getNextRewardDay(data);
        boolean canClaim = rewardManager.canClaim(data);

        for (int day : configManager.getRewardDays()) {
            int slot = configManager.getRewardSlot(day);
            // Slots outside 0 to size-1 are logged and skipped instead of being passed to setItem;
            // for example, slot 27 in a 27-slot menu is skipped.
            if (slot < 0 || slot >= size) {
                plugin.getLogger().warning("Ungueltiger Slot fuer Reward-Tag " + day + ": " + slot);
                continue;
            }

            // The check order matters: the next reward day shows as available only when it can be
            // claimed, and otherwise as next, before the claimed check is reached. Any other day
            // is either claimed in this cycle or locked. For example, with next day 3 and canClaim
            // false, day 3 uses gui.next.
            String itemPath;
            if (day == nextRewardDay && canClaim) {
                itemPath = "gui.available";
            } else if (day == nextRewardDay) {
                itemPath = "gui.next";
            } else if (rewardManager.isDayClaimedInCurrentCycle(data, day)) {
                itemPath = "gui.claimed";
            } else {
                itemPath = "gui.locked";
            }

            ItemStack item = createConfiguredItem(player, itemPath, data.streak(), day, Material.PAPER);
            inventory.setItem(slot, item);
        }

        addInfoItem(player, inventory, data);
        player.openInventory(inventory);
    }

    private void addInfoItem(Player player, Inventory inventory, PlayerRewardData data) {
        if (!configManager.isInfoItemEnabled()) {
            return;
        }

        int slot = configManager.getInfoItemSlot();
        // Checked against the real inventory size, which is the configured GUI size.
        if (slot < 0 || slot >= inventory.getSize()) {
            plugin.getLogger().warning("Ungueltiger Slot fuer das Info-Item: " + slot);
            return;
        }

        ItemStack infoItem = createConfiguredItem(
            player,
            "gui.info",
            data.streak(),
            rewardManager.getNextRewardDay(data),
            Material.BOOK
        );
        inventory.setItem(slot, infoItem);
    }

    private ItemStack createConfiguredItem(
        Player player,
        String path,
        int streak,
        int day,
        Material fallbackMaterial
    ) {
        // The material comes from "<path>.material", using the given default when it is not
        // configured.
        Material material = configManager.getMaterial(path + ".material", fallbackMaterial);
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        // With no meta, the item is returned as bare material with no name or lore.
        if (meta == null) {
            return itemStack;
        }

        String name = languageManager.getText(path + ".name", "");
        meta.displayName(TextUtil.color(PlaceholderUtil.apply(player, name, streak, day)));

        List<Component> lore = new ArrayList<>();
        List<String> rewardDisplay = configManager.getRewardDisplay(day);
        // Each reward display line gets placeholders applied, and the lines are joined with the
        // separator, which is placeholder-parsed too. For example, lines "A" and "B" with
        // separator ", " give "A, B", which then fills %reward_display% in lore lines.
        String rewardDisplayJoined = rewardDisplay.stream()
            .map(line -> PlaceholderUtil.apply(player, line, streak, day))
            .collect(
                Collectors.joining(
                    PlaceholderUtil.apply(player, configManager.getRewardDisplaySeparator(), streak, day)
                )
            );

        for (String line : languageManager.getStringList(path + ".lore")) {
            // This marker line expands into one lore line per reward display entry
            if (line.equalsIgnoreCase("%reward_display_lines%")) {
                for (String displayLine : rewardDisplay) {
                    lore.add(TextUtil.color(PlaceholderUtil.apply(player, displayLine, streak, day)));
                }
                continue;
            }

            // Placeholders are applied to the lore line before %reward_display% is substituted, so
            // the joined reward text is not parsed a second time here.
            String parsedLine = PlaceholderUtil.apply(player, line, streak, day)
                .replace("%reward_display%", rewardDisplayJoined);
            lore.add(TextUtil.color(parsedLine));
        }

        meta.lore(lore);
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /** Marker holder used to recognise this menu's inventories. */
    public static final class DailyMenuHolder implements InventoryHolder {

        /**
         * The holder keeps no reference to its inventory; only its type identifies the menu.
         */
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
