/*
 * Loads message texts from a YAML file in the data folder's languages directory, chosen by the
 * configured language. Keys missing from that file are answered from the bundled file of the same
 * name. The constructor first copies the bundled de_DE and en_US files out when they are absent,
 * then reload() picks the file, falling back to de_DE when the chosen one is missing. Messages
 * have %prefix% replaced by the messages.prefix text, and missing keys yield visible placeholder
 * text instead of null. reload() reads configManager.getLanguage(), so a changed language setting
 * only applies once ConfigManager has been reloaded first.
 */
package de.belrerio.dailyrewards.language;

import de.belrerio.dailyrewards.DailyRewardsPlugin;
import de.belrerio.dailyrewards.config.ConfigManager;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageManager {

    private final DailyRewardsPlugin plugin;
    private final ConfigManager configManager;
    private FileConfiguration language;
    /**
     * Can differ from the configured language after the de_DE fallback.
     */
    private String activeLanguage;

    public LanguageManager(DailyRewardsPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;

        saveDefaultLanguageFiles();
        reload();
    }

    public void reload() {
        activeLanguage = configManager.getLanguage();

        File languageFile = new File(plugin.getDataFolder(), "languages/" + activeLanguage + ".yml");

        // Only the configured file is checked for existence; the de_DE fallback is loaded without
        // a check.
        if (!languageFile.exists()) {
            plugin.getLogger().warning("Language file " + activeLanguage + ".yml was not found. Falling back to de_DE.yml.");
            activeLanguage = "de_DE";
            languageFile = new File(plugin.getDataFolder(), "languages/de_DE.yml");
        }

        language = YamlConfiguration.loadConfiguration(languageFile);

        // Bundled file supplies keys missing from the user's copy without writing them back
        FileConfiguration defaultLanguage = loadDefaultLanguage(activeLanguage);

        if (defaultLanguage != null) {
            language.setDefaults(defaultLanguage);
            language.options().copyDefaults(false);
        }
    }

    /**
     * Returns null when no bundled file of that name exists, for example a custom language, or
     * when reading fails. In both cases the user's file has no defaults behind it. The reader uses
     * UTF-8 so non-ASCII text decodes correctly.
     */
    private FileConfiguration loadDefaultLanguage(String languageName) {
        String resourcePath = "languages/" + languageName + ".yml";

        try (InputStream inputStream = plugin.getResource(resourcePath)) {
            if (inputStream == null) {
                return null;
            }

            try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Default language file could not be loaded: " + resourcePath);
            return null;
        }
    }

    private void saveDefaultLanguageFiles() {
        saveLanguageFile("de_DE.yml");
        saveLanguageFile("en_US.yml");
    }

    /**
     * Copies a file only when it is absent, so edits to an existing file are never overwritten.
     */
    private void saveLanguageFile(String fileName) {
        File file = new File(plugin.getDataFolder(), "languages/" + fileName);

        if (!file.exists()) {
            plugin.saveResource("languages/" + fileName, false);
        }
    }

    public String getActiveLanguage() {
        return activeLanguage;
    }

    /**
     * The prefix is substituted into the message but not into itself. With the default prefix,
     * "%prefix%&aDone" becomes "&8[&6Daily&8] &aDone". The & colour codes are left untranslated.
     */
    public String getMessage(String key) {
        String prefix = getText("messages.prefix", "&8[&6Daily&8] ");
        String message = getText("messages." + key, "&cMissing language message: " + key);

        return message.replace("%prefix%", prefix);
    }

    /**
     * A missing or empty list returns one placeholder line, and that line gets no prefix
     * substitution.
     */
    public List<String> getMessageList(String key) {
        String prefix = getText("messages.prefix", "&8[&6Daily&8] ");
        List<String> lines = getStringList("messages." + key);

        if (lines.isEmpty()) {
            return List.of("&cMissing language message list: " + key);
        }

        return lines.stream()
                .map(line -> line.replace("%prefix%", prefix))
                .toList();
    }

    /**
     * Guards against reads before reload() has assigned a configuration.
     */
    public String getText(String path, String fallback) {
        if (language == null) {
            return fallback;
        }

        return language.getString(path, fallback);
    }

    public List<String> getStringList(String path) {
        if (language == null) {
            return List.of();
        }

        return language.getStringList(path);
    }
}
