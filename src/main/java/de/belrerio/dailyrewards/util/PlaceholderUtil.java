package de.belrerio.dailyrewards.util;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderUtil {

    private PlaceholderUtil() {
    }

    /**
     * Fills the plugin's own placeholders first, then hands the text to PlaceholderAPI when that
     * plugin is enabled.
     */
    public static String apply(Player player, String text, int streak, int day) {
        String result = text
                .replace("%player%", player.getName())
                .replace("%streak%", String.valueOf(streak))
                .replace("%day%", String.valueOf(day));

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            result = PlaceholderAPI.setPlaceholders(player, result);
        }

        return result;
    }
}
