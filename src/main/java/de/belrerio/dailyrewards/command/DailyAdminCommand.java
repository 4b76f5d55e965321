/*
 * Handles the /dailyadmin command and its tab completion. onCommand lowercases the first argument
 * and dispatches it. reload needs no target. info, debug, reset, setstreak and setlastclaim go
 * through runWithTarget, which checks permission and then resolves an online or offline player by
 * UUID or name. open and claimfor need the target to be online. Reads and writes go through the
 * reward manager's asynchronous load and save calls with success and failure callbacks, and the
 * set commands load the stored record first so only one field changes.
 */
package de.belrerio.dailyrewards.command;

import de.belrerio.dailyrewards.DailyRewardsPlugin;
import de.belrerio.dailyrewards.config.ConfigManager;
import de.belrerio.dailyrewards.database.PlayerRewardData;
import de.belrerio.dailyrewards.language.LanguageManager;
import de.belrerio.dailyrewards.reward.DailyRewardManager;
import de.belrerio.dailyrewards.ui.DailyMenu;
import de.belrerio.dailyrewards.util.TextUtil;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class DailyAdminCommand implements CommandExecutor, TabCompleter {

    private final DailyRewardsPlugin plugin;
    private final LanguageManager languageManager;
    private final DailyRewardManager rewardManager;
    private final ConfigManager configManager;
    private final DailyMenu dailyMenu;

    public DailyAdminCommand(
            DailyRewardsPlugin plugin,
            LanguageManager languageManager,
            DailyRewardManager rewardManager,
            ConfigManager configManager,
            DailyMenu dailyMenu
    ) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        this.rewardManager = rewardManager;
        this.configManager = configManager;
        this.dailyMenu = dailyMenu;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments there is no subcommand to dispatch, so only the usage message is sent.
        if (args.length == 0) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("admin-usage")));
            return true;
        }

        // Lowercasing with Locale.ROOT makes "RELOAD" or "Info" match the lowercase cases
        // regardless of the server's default locale.
        String subCommand = args[0].toLowerCase(Locale.ROOT);

        // reload is handled before the length check because it is the only subcommand without a
        // target argument.
        if (subCommand.equals("reload")) {
            reload(sender);
            return true;
        }

        // Every remaining subcommand needs a target in args[1]. An unknown subcommand given alone
        // also ends here with the usage message.
        if (args.length < 2) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("admin-usage")));
            return true;
        }

        switch (subCommand) {
            // Each lambda runs only after runWithTarget has passed the permission check and
            // resolved the target; setstreak and setlastclaim share the dailyrewards.admin.set
            // node.
            case "info" -> runWithTarget(sender, args[1], "dailyrewards.admin.info", target -> showInfo(sender, target));
            case "debug" -> runWithTarget(sender, args[1], "dailyrewards.admin.debug", target -> showDebug(sender, target));
            case "reset" -> runWithTarget(sender, args[1], "dailyrewards.admin.reset", target -> reset(sender, target));
            case "setstreak" -> runWithTarget(sender, args[1], "dailyrewards.admin.set", target -> setStreak(sender, target, args));
            case "setlastclaim" -> runWithTarget(sender, args[1], "dailyrewards.admin.set", target -> setLastClaim(sender, target, args));
            // open and claimfor skip runWithTarget because they need an online Player, not a
            // resolved UUID, and they check their own permissions.
            case "open" -> openFor(sender, args[1]);
            case "claimfor" -> claimFor(sender, args[1]);
            default -> sender.sendMessage(TextUtil.color(languageManager.getMessage("admin-usage")));
        }

        return true;
    }

    private void reload(CommandSender sender) {
        if (!hasPermission(sender, "dailyrewards.reload")) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("no-permission")));
            return;
        }

        plugin.reloadDailyRewards();
        sender.sendMessage(TextUtil.color(languageManager.getMessage("reloaded")));
    }

    /**
     * In the load callback, a null last claim is shown as "never". next_day and can_claim are
     * computed by the reward manager from the loaded record. A template without a given
     * placeholder is simply left unchanged by replace.
     */
    private void showInfo(CommandSender sender, TargetPlayer target) {
        rewardManager.loadPlayerDataAsync(target.uuid(), data -> {
            String lastClaim = data.lastClaimDate() == null ? "never" : data.lastClaimDate().toString();
            String message = languageManager.getMessage("admin-info")
                    .replace("%target%", target.name())
                    .replace("%uuid%", target.uuid().toString())
                    .replace("%streak%", String.valueOf(data.streak()))
                    .replace("%last_claim%", lastClaim)
                    .replace("%next_day%", String.valueOf(rewardManager.getNextRewardDay(data)))
                    .replace("%can_claim%", String.valueOf(rewardManager.canClaim(data)));

            sender.sendMessage(TextUtil.color(message));
        }, () -> sender.sendMessage(TextUtil.color(languageManager.getMessage("database-error"))));
    }

    /**
     * Each line from buildDebugLines is colored and sent as its own chat message.
     */
    private void showDebug(CommandSender sender, TargetPlayer target) {
        rewardManager.loadPlayerDataAsync(target.uuid(), data -> {
            for (String line : rewardManager.buildDebugLines(target.name(), data)) {
                sender.sendMessage(TextUtil.color(line));
            }
        }, () -> sender.sendMessage(TextUtil.color(languageManager.getMessage("database-error"))));
    }

    /**
     * Builds a blank record with streak 0 and no last claim and saves it directly, without loading
     * the existing record, so every stored value is overwritten.
     */
    private void reset(CommandSender sender, TargetPlayer target) {
        PlayerRewardData data = new PlayerRewardData(target.uuid(), 0, null);
        saveAdminData(sender, target, data, "admin-reset");
    }

    /**
     * Rejects both non-numeric and negative input with invalid-number: "abc" and "-3" are refused,
     * while "0" is accepted.
     */
    private void setStreak(CommandSender sender, TargetPlayer target, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("admin-usage")));
            return;
        }

        int streak;

        try {
            streak = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("invalid-number").replace("%value%", args[2])));
            return;
        }

        if (streak < 0) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("invalid-number").replace("%value%", args[2])));
            return;
        }

        // The current record is loaded so that its last claim date is carried over and only the
        // streak changes; streak is effectively final, so the async lambda can capture it.
        rewardManager.loadPlayerDataAsync(target.uuid(), currentData -> {
            PlayerRewardData newData = new PlayerRewardData(target.uuid(), streak, currentData.lastClaimDate());
            saveAdminData(sender, target, newData, "admin-set-streak");
        }, () -> sender.sendMessage(TextUtil.color(languageManager.getMessage("database-error"))));
    }

    /**
     * Sets or clears the stored last claim date while keeping the streak.
     */
    private void setLastClaim(CommandSender sender, TargetPlayer target, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("admin-usage")));
            return;
        }

        // parseDate returns null both for the clearing keywords and for unparsable text, so the
        // next check repeats the keyword test to tell a deliberate clear from a typo.
        LocalDate date = parseDate(args[2]);

        // Example: "none" passes and clears the date, "today" yields a date, and "tomorrow" gives
        // null without a keyword match and is reported as invalid-date.
        if (date == null && !args[2].equalsIgnoreCase("none") && !args[2].equalsIgnoreCase("null")) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("invalid-date").replace("%value%", args[2])));
            return;
        }

        // Keeps the stored streak and replaces only the date, which may be null here to clear it.
        rewardManager.loadPlayerDataAsync(target.uuid(), currentData -> {
            PlayerRewardData newData = new PlayerRewardData(target.uuid(), currentData.streak(), date);
            saveAdminData(sender, target, newData, "admin-set-last-claim");
        }, () -> sender.sendMessage(TextUtil.color(languageManager.getMessage("database-error"))));
    }

    /**
     * Opens the menu for the named online player, not for the sender; the name must match an
     * online player exactly.
     */
    private void openFor(CommandSender sender, String targetName) {
        if (!hasPermission(sender, "dailyrewards.admin.open")) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("no-permission")));
            return;
        }

        Player target = Bukkit.getPlayerExact(targetName);

        if (target == null) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("player-not-online").replace("%target%", targetName)));
            return;
        }

        dailyMenu.open(target);
        sender.sendMessage(TextUtil.color(languageManager.getMessage("admin-open").replace("%target%", target.getName())));
    }

    /**
     * Only online players can be targeted. Claim handling, including any messages, is delegated to
     * claimRewardForAdmin, which receives the sender as well as the target.
     */
    private void claimFor(CommandSender sender, String targetName) {
        if (!hasPermission(sender, "dailyrewards.admin.claimfor")) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("no-permission")));
            return;
        }

        Player target = Bukkit.getPlayerExact(targetName);

        if (target == null) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("player-not-online").replace("%target%", targetName)));
            return;
        }

        rewardManager.claimRewardForAdmin(target, sender);
    }

    /**
     * Keywords match case-insensitively. "today" and "yesterday" use the configured zone rather
     * than the JVM default, so the dates line up with the reward manager's day boundaries. Any
     * other text must be an ISO local date such as yyyy-MM-dd, or null is returned.
     */
    private LocalDate parseDate(String input) {
        if (input.equalsIgnoreCase("none") || input.equalsIgnoreCase("null")) {
            return null;
        }

        if (input.equalsIgnoreCase("today")) {
            return LocalDate.now(configManager.getZoneId());
        }

        if (input.equalsIgnoreCase("yesterday")) {
            return LocalDate.now(configManager.getZoneId()).minusDays(1);
        }

        try {
            return LocalDate.parse(input);
        } catch (DateTimeParseException exception) {
            return null;
        }
    }

    /**
     * The success message is filled from the record that was just saved, not re-read from the
     * database, using the same placeholders as admin-info so any of them work in the success
     * templates.
     */
    private void saveAdminData(CommandSender sender, TargetPlayer target, PlayerRewardData data, String successMessageKey) {
        rewardManager.savePlayerDataAsync(data, () -> {
            String lastClaim = data.lastClaimDate() == null ? "never" : data.lastClaimDate().toString();
            String message = languageManager.getMessage(successMessageKey)
                    .replace("%target%", target.name())
                    .replace("%uuid%", target.uuid().toString())
                    .replace("%streak%", String.valueOf(data.streak()))
                    .replace("%last_claim%", lastClaim)
                    .replace("%next_day%", String.valueOf(rewardManager.getNextRewardDay(data)))
                    .replace("%can_claim%", String.valueOf(rewardManager.canClaim(data)));

            sender.sendMessage(TextUtil.color(message));
        }, () -> sender.sendMessage(TextUtil.color(languageManager.getMessage("database-error"))));
    }

    /**
     * Permission is checked before the target is resolved, so a sender without permission never
     * triggers an offline-player lookup; a name that cannot be resolved produces player-not-found.
     */
    private void runWithTarget(CommandSender sender, String targetInput, String permission, TargetAction action) {
        if (!hasPermission(sender, permission)) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("no-permission")));
            return;
        }

        TargetPlayer target = resolveTarget(targetInput);

        if (target == null) {
            sender.sendMessage(TextUtil.color(languageManager.getMessage("player-not-found").replace("%target%", targetInput)));
            return;
        }

        action.run(target);
    }

    /**
     * Either the specific node or the umbrella node dailyrewards.admin grants access.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("dailyrewards.admin");
    }

    /**
     * Resolution order is UUID, then exact online name, then offline name. A valid UUID is
     * accepted even for a player who never joined, with the UUID string used as the name if the
     * server knows none. A name lookup returns null unless that player has played before.
     */
    private TargetPlayer resolveTarget(String input) {
        try {
            // UUID.fromString throws IllegalArgumentException for non-UUID text, which sends the
            // input on to the name lookups below.
            UUID uuid = UUID.fromString(input);
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            return new TargetPlayer(uuid, offlinePlayer.getName() == null ? uuid.toString() : offlinePlayer.getName());
        } catch (IllegalArgumentException ignored) {
            // Not a UUID, fall back to a lookup by name
        }

        Player onlinePlayer = Bukkit.getPlayerExact(input);

        if (onlinePlayer != null) {
            return new TargetPlayer(onlinePlayer.getUniqueId(), onlinePlayer.getName());
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(input);

        if (!offlinePlayer.hasPlayedBefore()) {
            return null;
        }

        String name = offlinePlayer.getName() == null ? input : offlinePlayer.getName();
        return new TargetPlayer(offlinePlayer.getUniqueId(), name);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Suggestions require the umbrella node, so a sender holding only specific nodes can run
        // commands but gets an empty list here.
        if (!sender.hasPermission("dailyrewards.admin")) {
            return completions;
        }

        if (args.length == 1) {
            addIfStartsWith(completions, "reload", args[0]);
            addIfStartsWith(completions, "info", args[0]);
            addIfStartsWith(completions, "debug", args[0]);
            addIfStartsWith(completions, "reset", args[0]);
            addIfStartsWith(completions, "setstreak", args[0]);
            addIfStartsWith(completions, "setlastclaim", args[0]);
            addIfStartsWith(completions, "open", args[0]);
            addIfStartsWith(completions, "claimfor", args[0]);
            return completions;
        }

        // The second argument suggests online player names for every subcommand except reload;
        // offline names are not offered.
        if (args.length == 2 && !args[0].equalsIgnoreCase("reload")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                addIfStartsWith(completions, player.getName(), args[1]);
            }

            return completions;
        }

        // Offers the keywords accepted by parseDate plus today's date in the configured zone,
        // written in ISO form.
        if (args.length == 3 && args[0].equalsIgnoreCase("setlastclaim")) {
            addIfStartsWith(completions, "today", args[2]);
            addIfStartsWith(completions, "yesterday", args[2]);
            addIfStartsWith(completions, "none", args[2]);
            addIfStartsWith(completions, LocalDate.now(configManager.getZoneId()).toString(), args[2]);
        }

        // Sample streak values only; any non-negative integer is accepted by setStreak.
        if (args.length == 3 && args[0].equalsIgnoreCase("setstreak")) {
            addIfStartsWith(completions, "0", args[2]);
            addIfStartsWith(completions, "1", args[2]);
            addIfStartsWith(completions, "7", args[2]);
        }

        return completions;
    }

    /**
     * Case-insensitive prefix match. An empty input matches every value, so pressing tab on a
     * blank argument lists them all.
     */
    private void addIfStartsWith(List<String> completions, String value, String input) {
        if (value.toLowerCase(Locale.ROOT).startsWith(input.toLowerCase(Locale.ROOT))) {
            completions.add(value);
        }
    }

    /**
     * Callback run with the resolved target once runWithTarget's checks pass.
     */
    private interface TargetAction {
        void run(TargetPlayer target);
    }

    /**
     * Resolved UUID plus the name used in messages. The name may be the UUID string or the raw
     * input when the server has no name on record.
     */
    private record TargetPlayer(UUID uuid, String name) {
    }
}
