package de.belrerio.dailyrewards.command;

import de.belrerio.dailyrewards.DailyRewardsPlugin;
import de.belrerio.dailyrewards.language.LanguageManager;
import de.belrerio.dailyrewards.ui.DailyMenu;
import de.belrerio.dailyrewards.util.TextUtil;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /daily, which opens the menu for the player who runs it. It has no subcommands.
 */
public final class DailyCommand implements CommandExecutor, TabCompleter {

    private final LanguageManager languageManager;
    private final DailyMenu dailyMenu;

    // The plugin parameter matches the other command's constructor; /daily needs nothing from it.
    public DailyCommand(DailyRewardsPlugin plugin, LanguageManager languageManager, DailyMenu dailyMenu) {
        this.languageManager = languageManager;
        this.dailyMenu = dailyMenu;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The menu belongs to a player, so the console only gets a hint.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("player-only")));
            return true;
        }

        if (!player.hasPermission("dailyrewards.use")) {
            player.sendMessage(TextUtil.color(languageManager.getMessage("no-permission")));
            return true;
        }

        dailyMenu.open(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
