/*
 * Tells a player on join that a daily reward is waiting, by chat, action bar or by opening the
 * menu, as the config allows. The work waits for the configured number of ticks. The player's data
 * is then loaded off the main thread and the callback runs back on the main thread. Online status
 * is checked again at each of these steps before anything is shown.
 */
package de.belrerio.dailyrewards.listener;

import de.belrerio.dailyrewards.DailyRewardsPlugin;
import de.belrerio.dailyrewards.config.ConfigManager;
import de.belrerio.dailyrewards.language.LanguageManager;
import de.belrerio.dailyrewards.reward.DailyRewardManager;
import de.belrerio.dailyrewards.ui.DailyMenu;
import de.belrerio.dailyrewards.util.PlaceholderUtil;
import de.belrerio.dailyrewards.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoinListener implements Listener {

    private final DailyRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final LanguageManager languageManager;
    private final DailyRewardManager rewardManager;
    private final DailyMenu dailyMenu;

    public PlayerJoinListener(DailyRewardsPlugin plugin,
                              ConfigManager configManager,
                              LanguageManager languageManager,
                              DailyRewardManager rewardManager,
                              DailyMenu dailyMenu) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.languageManager = languageManager;
        this.rewardManager = rewardManager;
        this.dailyMenu = dailyMenu;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Stops before scheduling anything when neither the chat notice nor auto-open is on, so
        // the action bar setting alone does not keep the handler running.
        if (!configManager.isJoinNotifyEnabled() && !configManager.shouldAutoOpenGuiOnJoin()) {
            return;
        }

        Player player = event.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the delay, and permission is checked at this later
            // point rather than at the moment of joining.
            if (!player.isOnline() || !player.hasPermission("dailyrewards.use")) {
                return;
            }

            rewardManager.loadPlayerDataAsync(player.getUniqueId(), data -> {
                // Checked again because the load is asynchronous and the player can quit before
                // this callback runs. Nothing is shown when today's reward has already been taken.
                if (!player.isOnline() || !rewardManager.canClaim(data)) {
                    return;
                }

                // data.streak() below is the stored streak, while nextDay already includes any
                // reset or loop the next claim would cause.
                int nextDay = rewardManager.getNextRewardDay(data);

                if (configManager.isJoinNotifyEnabled()) {
                    String message = PlaceholderUtil.apply(
                            player,
                            languageManager.getMessage("join-reward-available"),
                            data.streak(),
                            nextDay
                    );
                    player.sendMessage(TextUtil.color(message));
                }

                if (configManager.isJoinActionbarEnabled()) {
                    String actionbar = PlaceholderUtil.apply(
                            player,
                            languageManager.getMessage("join-reward-available-actionbar"),
                            data.streak(),
                            nextDay
                    );
                    player.sendActionBar(TextUtil.color(actionbar));
                }

                if (configManager.shouldAutoOpenGuiOnJoin()) {
                    dailyMenu.open(player);
                }
            }, () -> {
                player.sendMessage(TextUtil.color(languageManager.getMessage("database-error")));
            });
        }, configManager.getJoinDelayTicks());
    }
}
