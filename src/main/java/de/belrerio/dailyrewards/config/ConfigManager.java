/*
 * Reads the plugin's settings from its loaded configuration and hands callers values with defaults
 * already applied. Some getters also clamp numbers or fall back on invalid names. The
 * configuration object is captured in the constructor and replaced only by reload(), so every
 * getter reads whatever plugin.getConfig() returned at the last reload. Invalid zone, sound or
 * material names log a warning and return a fixed fallback. Reward days come from the numeric keys
 * under "rewards", and per-day values are read from "rewards.<day>.".
 */
package de.belrerio.dailyrewards.config;

import de.belrerio.dailyrewards.DailyRewardsPlugin;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigManager {

    private final DailyRewardsPlugin plugin;
    /**
     * Holds the object from plugin.getConfig() at the last reload(); no getter calls getConfig()
     * itself, so a different configuration object is only seen after reload() runs.
     */
    private FileConfiguration config;

    public ConfigManager(DailyRewardsPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.config = plugin.getConfig();
    }

    public String getLanguage() {
        return config.getString("settings.language", "de_DE");
    }

    /**
     * An unknown or malformed zone ID logs a warning and falls back to Europe/Berlin, and this
     * repeats on every call.
     */
    public ZoneId getZoneId() {
        String zoneName = config.getString("settings.timezone", "Europe/Berlin");

        try {
            return ZoneId.of(zoneName);
        } catch (DateTimeException exception) {
            plugin.getLogger().warning("Ungueltige timezone in config.yml: " + zoneName + ". Nutze Europe/Berlin.");
            return ZoneId.of("Europe/Berlin");
        }
    }

    public boolean shouldResetStreakIfMissedDay() {
        return config.getBoolean("settings.reset-streak-if-missed-day", true);
    }

    public boolean shouldLoopAfterLastDay() {
        return config.getBoolean("settings.loop-after-last-day", true);
    }

    public boolean shouldStayOnLastDay() {
        return config.getBoolean("settings.stay-on-last-day", false);
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("debug.enabled", false);
    }

    public boolean isClaimSummaryActionbarEnabled() {
        return config.getBoolean("settings.claim-summary.actionbar", true);
    }

    public boolean isClaimSummaryChatEnabled() {
        return config.getBoolean("settings.claim-summary.chat", true);
    }

    public String getRewardDisplaySeparator() {
        return config.getString("settings.claim-summary.separator", "&7, &f");
    }

    public boolean isClaimSoundEnabled() {
        return config.getBoolean("claim-effects.sound.enabled", true);
    }

    public Sound getClaimSound() {
        String soundName = config.getString("claim-effects.sound.name", "ENTITY_PLAYER_LEVELUP");

        // A missing or blank name returns the default without a warning, and it never reaches
        // valueOf, which would throw on an empty string.
        if (soundName == null || soundName.isBlank()) {
            return Sound.ENTITY_PLAYER_LEVELUP;
        }

        try {
            // Upper-casing lets a lower-case entry such as "entity_player_levelup" match the enum
            // constant name.
            return Sound.valueOf(soundName.toUpperCase());
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Ungueltiger Sound in config.yml: " + soundName + ". Nutze ENTITY_PLAYER_LEVELUP.");
            return Sound.ENTITY_PLAYER_LEVELUP;
        }
    }

    public float getClaimSoundVolume() {
        return (float) config.getDouble("claim-effects.sound.volume", 1.0D);
    }

    public float getClaimSoundPitch() {
        return (float) config.getDouble("claim-effects.sound.pitch", 1.0D);
    }

    public boolean isJoinNotifyEnabled() {
        return config.getBoolean("join.notify-available", true);
    }

    public boolean isJoinActionbarEnabled() {
        return config.getBoolean("join.actionbar", true);
    }

    public boolean shouldAutoOpenGuiOnJoin() {
        return config.getBoolean("join.auto-open-gui", false);
    }

    public long getJoinDelayTicks() {
        // Negative delays are clamped to zero, so -5 yields 0 ticks, while the default is 40.
        return Math.max(0L, config.getLong("join.delay-ticks", 40L));
    }

    public int getGuiSize() {
        int size = config.getInt("gui.size", 27);

        // Clamps to the range 9 to 54 first, then rounds down to a whole row: 5 gives 9, 60 gives
        // 54, and 30 gives 27 because 30 / 9 is 3 in integer division.
        if (size < 9) {
            return 9;
        }

        if (size > 54) {
            return 54;
        }

        // Inventory sizes must be whole rows of 9 slots
        return (size / 9) * 9;
    }

    public boolean isFillerEnabled() {
        return config.getBoolean("gui.filler.enabled", true);
    }

    public boolean isInfoItemEnabled() {
        return config.getBoolean("gui.info.enabled", true);
    }

    public int getInfoItemSlot() {
        // Only the default depends on the GUI size: with size 27 it is slot 26, the last slot. A
        // slot written in the config is returned as written.
        return config.getInt("gui.info.slot", getGuiSize() - 1);
    }

    /**
     * A missing or blank path silently returns the fallback. Only a name that
     * Material.matchMaterial cannot resolve is logged, with the path, before falling back.
     */
    public Material getMaterial(String path, Material fallback) {
        String materialName = config.getString(path);

        if (materialName == null || materialName.isBlank()) {
            return fallback;
        }

        Material material = Material.matchMaterial(materialName);

        if (material == null) {
            plugin.getLogger().warning("Ungueltiges Material in config.yml bei " + path + ": " + materialName);
            return fallback;
        }

        return material;
    }

    public String getString(String path, String fallback) {
        return config.getString(path, fallback);
    }

    public List<String> getStringList(String path) {
        return config.getStringList(path);
    }

    /**
     * Reads only the direct keys under "rewards", skips and logs any key that is not an integer,
     * and sorts ascending. For example, keys "7", "1" and "bonus" give [1, 7] plus one warning.
     * With no "rewards" section the list is empty.
     */
    public List<Integer> getRewardDays() {
        ConfigurationSection section = config.getConfigurationSection("rewards");

        if (section == null) {
            return List.of();
        }

        List<Integer> days = new ArrayList<>();

        for (String key : section.getKeys(false)) {
            try {
                days.add(Integer.parseInt(key));
            } catch (NumberFormatException ignored) {
                plugin.getLogger().warning("Reward-Tag ist keine Zahl: " + key);
            }
        }

        days.sort(Comparator.naturalOrder());
        return days;
    }

    /**
     * Returns 1 when there are no numeric reward days; for [1, 3, 7] it returns 7.
     */
    public int getHighestRewardDay() {
        return getRewardDays().stream()
                .max(Integer::compareTo)
                .orElse(1);
    }

    public int getRewardSlot(int day) {
        // -1 signals that the day has no slot configured.
        return config.getInt("rewards." + day + ".slot", -1);
    }

    public List<String> getRewardCommands(int day) {
        return config.getStringList("rewards." + day + ".commands");
    }

    /**
     * An empty or missing display list falls back to the day's command strings, so the summary
     * shows the raw commands.
     */
    public List<String> getRewardDisplay(int day) {
        List<String> display = config.getStringList("rewards." + day + ".display");

        if (!display.isEmpty()) {
            return display;
        }

        return config.getStringList("rewards." + day + ".commands");
    }
}
