/*
 * Starts the plugin by building the configuration, language, database, reward and menu objects,
 * each given the ones created before it, and then opening the database. If the database cannot be
 * initialized, the plugin disables itself before any command or listener is registered. Otherwise
 * it wires up the /daily and /dailyadmin executors and the two event listeners, and logs whether
 * PlaceholderAPI is present. On shutdown it closes the database, and reloadDailyRewards lets admin
 * code re-read the configuration and language files at runtime.
 */
package de.belrerio.dailyrewards;

import de.belrerio.dailyrewards.command.DailyAdminCommand;
import de.belrerio.dailyrewards.command.DailyCommand;
import de.belrerio.dailyrewards.config.ConfigManager;
import de.belrerio.dailyrewards.database.DatabaseManager;
import de.belrerio.dailyrewards.language.LanguageManager;
import de.belrerio.dailyrewards.listener.DailyMenuListener;
import de.belrerio.dailyrewards.listener.PlayerJoinListener;
import de.belrerio.dailyrewards.reward.DailyRewardManager;
import de.belrerio.dailyrewards.ui.DailyMenu;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class DailyRewardsPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DatabaseManager databaseManager;
    private DailyRewardManager rewardManager;
    private DailyMenu dailyMenu;

    @Override
    public void onEnable() {
        // Writes the bundled default config.yml to disk only if none exists, so ConfigManager has
        // a file to read.
        saveDefaultConfig();

        // Construction order follows dependencies: each manager receives only managers created
        // above it, so reordering these lines would pass nulls.
        configManager = new ConfigManager(this);
        languageManager = new LanguageManager(this, configManager);
        databaseManager = new DatabaseManager(this);
        rewardManager = new DailyRewardManager(this, configManager, languageManager, databaseManager);
        dailyMenu = new DailyMenu(this, configManager, languageManager, rewardManager);

        // The database is opened after the managers exist but before any handler is registered, so
        // a failure returns before players can reach code that needs it.
        if (!databaseManager.initialize()) {
            getLogger().severe("SQLite konnte nicht initialisiert werden. Plugin wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        registerCommands();
        getServer().getPluginManager().registerEvents(new DailyMenuListener(rewardManager, dailyMenu), this);
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this, configManager, languageManager, rewardManager, dailyMenu), this);

        // This check only affects the log output; nothing in this class branches on PlaceholderAPI
        // afterwards.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            getLogger().info("PlaceholderAPI gefunden. Externe Placeholder werden unterstuetzt.");
        } else {
            getLogger().info("PlaceholderAPI nicht gefunden. Nur interne Placeholder werden genutzt.");
        }

        getLogger().info("Aktive Sprache: " + languageManager.getActiveLanguage());
        getLogger().info("DailyRewards wurde erfolgreich aktiviert.");
    }

    @Override
    public void onDisable() {
        // The field stays null if onEnable failed before assigning it, so the null check keeps
        // shutdown from throwing.
        if (databaseManager != null) {
            databaseManager.close();
        }

        getLogger().info("DailyRewards wurde deaktiviert.");
    }

    /**
     * Each command must be declared in plugin.yml, otherwise getCommand returns null; a missing
     * /daily returns before /dailyadmin is looked up. One object serves as both executor and tab
     * completer.
     */
    private void registerCommands() {
        PluginCommand dailyCommand = getCommand("daily");

        if (dailyCommand == null) {
            getLogger().severe("Command /daily fehlt in der plugin.yml. Plugin wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        DailyCommand commandExecutor = new DailyCommand(this, languageManager, dailyMenu);
        dailyCommand.setExecutor(commandExecutor);
        dailyCommand.setTabCompleter(commandExecutor);

        PluginCommand adminCommand = getCommand("dailyadmin");

        if (adminCommand == null) {
            getLogger().severe("Command /dailyadmin fehlt in der plugin.yml. Plugin wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        DailyAdminCommand adminExecutor = new DailyAdminCommand(this, languageManager, rewardManager, configManager, dailyMenu);
        adminCommand.setExecutor(adminExecutor);
        adminCommand.setTabCompleter(adminExecutor);
    }

    /**
     * Bukkit's reloadConfig runs first so that ConfigManager and LanguageManager re-read the fresh
     * file contents rather than the cached ones; the database connection is left open.
     */
    public void reloadDailyRewards() {
        reloadConfig();
        configManager.reload();
        languageManager.reload();
    }
}
