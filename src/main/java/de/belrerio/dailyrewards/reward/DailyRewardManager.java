/*
 * Decides whether a player may take today's daily reward, works out the streak and reward day, and
 * carries out the claim. Database reads and writes run on Bukkit's async scheduler, and results,
 * messages and callbacks are passed back to the main thread with runTask. A claim loads fresh
 * data, checks the date and the clicked slot, and saves the new streak. Only after that does it
 * run the configured console commands, message, summary and sound. The activeClaims set stops two
 * claims for the same player from overlapping in the load-and-save step, and all dates use the
 * configured time zone.
 */
package de.belrerio.dailyrewards.reward;

import de.belrerio.dailyrewards.DailyRewardsPlugin;
import de.belrerio.dailyrewards.config.ConfigManager;
import de.belrerio.dailyrewards.database.DatabaseManager;
import de.belrerio.dailyrewards.database.PlayerRewardData;
import de.belrerio.dailyrewards.language.LanguageManager;
import de.belrerio.dailyrewards.util.PlaceholderUtil;
import de.belrerio.dailyrewards.util.TextUtil;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class DailyRewardManager {

    private final DailyRewardsPlugin plugin;
    private final ConfigManager configManager;
    private final LanguageManager languageManager;
    private final DatabaseManager databaseManager;
    /**
     * UUIDs of players whose claim task is running. It is a concurrent set because entries are
     * added on the calling thread and removed in the async task's finally block.
     */
    private final Set<UUID> activeClaims = ConcurrentHashMap.newKeySet();

    public DailyRewardManager(DailyRewardsPlugin plugin,
                              ConfigManager configManager,
                              LanguageManager languageManager,
                              DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.languageManager = languageManager;
        this.databaseManager = databaseManager;
    }

    /**
     * Loads on an async thread and gives the record to success on the main thread. On SQLException
     * it logs a warning and runs error on the main thread instead.
     */
    public void loadPlayerDataAsync(UUID uuid, Consumer<PlayerRewardData> success, Runnable error) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                PlayerRewardData data = databaseManager.loadPlayerData(uuid);
                debugLog("Loaded data for " + uuid + ": streak=" + data.streak() + ", lastClaim=" + data.lastClaimDate());
                Bukkit.getScheduler().runTask(plugin, () -> success.accept(data));
            } catch (SQLException exception) {
                plugin.getLogger().warning("Spielerdaten konnten nicht geladen werden: " + exception.getMessage());
                Bukkit.getScheduler().runTask(plugin, error);
            }
        });
    }

    /**
     * Same pattern as loading: the save happens off the main thread, then success or error runs on
     * the main thread. The claim code uses it to write back the old record when the claimer has
     * gone offline.
     */
    public void savePlayerDataAsync(PlayerRewardData data, Runnable success, Runnable error) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                databaseManager.savePlayerData(data);
                debugLog("Saved data for " + data.uuid() + ": streak=" + data.streak() + ", lastClaim=" + data.lastClaimDate());
                Bukkit.getScheduler().runTask(plugin, success);
            } catch (SQLException exception) {
                plugin.getLogger().warning("Spielerdaten konnten nicht gespeichert werden: " + exception.getMessage());
                Bukkit.getScheduler().runTask(plugin, error);
            }
        });
    }

    /**
     * A player with no recorded claim may claim. Otherwise a claim is allowed only when the last
     * claim date is strictly before today in the configured zone, so a claim dated today or later
     * blocks it.
     */
    public boolean canClaim(PlayerRewardData data) {
        LocalDate today = getToday();
        if (data.lastClaimDate() == null) {
            return true;
        }
        return data.lastClaimDate().isBefore(today);
    }

    /**
     * When a claim is possible, this is the day that claim would give. When today is already
     * claimed, it is the day after the stored streak: stored streak 3 with 7 days gives day 4. The
     * max with 1 keeps a streak of 0 or below at day 1.
     */
    public int getNextRewardDay(PlayerRewardData data) {
        if (canClaim(data)) {
            return mapStreakToRewardDay(calculateNextStreak(data));
        }
        return mapStreakToRewardDay(Math.max(data.streak() + 1, 1));
    }

    public int getNextStreak(PlayerRewardData data) {
        return calculateNextStreak(data);
    }

    /**
     * Every date check goes through this, so changing the configured zone moves the point at which
     * a new day begins.
     */
    public LocalDate getToday() {
        return LocalDate.now(configManager.getZoneId());
    }

    /**
     * Turns the stored streak into the last day reached in the current cycle and compares the day
     * against it. With looping, streak 9 over 7 days gives ((9-1)%7)+1 = 2, so days 1 and 2 count
     * as claimed. Without looping the value is capped, so streak 9 gives 7. A streak of zero or
     * less, or a day count of zero or less, counts nothing as claimed.
     */
    public boolean isDayClaimedInCurrentCycle(PlayerRewardData data, int day) {
        if (data.streak() <= 0) {
            return false;
        }

        int highestDay = configManager.getHighestRewardDay();
        if (highestDay <= 0) {
            return false;
        }

        int claimedUntil;
        if (configManager.shouldLoopAfterLastDay()) {
            claimedUntil = ((data.streak() - 1) % highestDay) + 1;
        } else {
            claimedUntil = Math.min(data.streak(), highestDay);
        }

        return day <= claimedUntil;
    }

    /**
     * The derived values are computed once before the stream, while today and the config flags are
     * read again for each line. Each placeholder is a plain text replacement.
     */
    public List<String> buildDebugLines(String targetName, PlayerRewardData data) {
        String lastClaim = data.lastClaimDate() == null ? "never" : data.lastClaimDate().toString();
        int nextStreak = calculateNextStreak(data);
        int nextRewardDay = getNextRewardDay(data);
        boolean canClaim = canClaim(data);

        return languageManager.getMessageList("admin-debug").stream()
                .map(line -> line
                        .replace("%target%", targetName)
                        .replace("%uuid%", data.uuid().toString())
                        .replace("%streak%", String.valueOf(data.streak()))
                        .replace("%last_claim%", lastClaim)
                        .replace("%today%", getToday().toString())
                        .replace("%next_streak%", String.valueOf(nextStreak))
                        .replace("%next_day%", String.valueOf(nextRewardDay))
                        .replace("%highest_day%", String.valueOf(configManager.getHighestRewardDay()))
                        .replace("%can_claim%", String.valueOf(canClaim))
                        .replace("%reset_if_missed%", String.valueOf(configManager.shouldResetStreakIfMissedDay()))
                        .replace("%loop_after_last_day%", String.valueOf(configManager.shouldLoopAfterLastDay()))
                )
                .toList();
    }

    /**
     * Menu path. It requires the use permission and checks the clicked raw slot, and the refresh
     * runs only after a successful claim.
     */
    public void claimReward(Player player, int clickedSlot, Runnable afterClaimUiRefresh) {
        claimRewardInternal(player, clickedSlot, false, true, afterClaimUiRefresh, null);
    }

    /**
     * Admin path. It skips both the slot and the permission check, so -1 is never compared, and it
     * reports each outcome to the admin. Day and streak are 0 for failures that happen before data
     * is loaded.
     */
    public void claimRewardForAdmin(Player player, CommandSender adminSender) {
        claimRewardInternal(player, -1, true, false, null, outcome -> {
            String key = outcome.success() ? "admin-claimfor-success" : "admin-claimfor-failed";
            String message = languageManager.getMessage(key)
                    .replace("%target%", player.getName())
                    .replace("%day%", String.valueOf(outcome.day()))
                    .replace("%streak%", String.valueOf(outcome.streak()))
                    .replace("%reason%", outcome.reason());
            adminSender.sendMessage(TextUtil.color(message));
        });
    }

    /**
     * Permission and the activeClaims entry are checked on the calling thread. Load, date check,
     * slot check and save happen on an async thread. Rewards are given on the main thread only
     * after the save has returned, so a save that throws hands out nothing.
     */
    private void claimRewardInternal(Player player,
                                     int clickedSlot,
                                     boolean bypassSlotCheck,
                                     boolean requireUsePermission,
                                     Runnable afterClaimUiRefresh,
                                     Consumer<ClaimOutcome> callback) {
        if (requireUsePermission && !player.hasPermission("dailyrewards.use")) {
            player.sendMessage(TextUtil.color(languageManager.getMessage("no-permission")));
            sendCallback(callback, new ClaimOutcome(false, 0, 0, "no-permission"));
            return;
        }

        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // add returns false while this player already has a claim in progress, for example after a
        // quick double click, so the second attempt ends at once with claim-already-running.
        if (!activeClaims.add(uuid)) {
            sendCallback(callback, new ClaimOutcome(false, 0, 0, "claim-already-running"));
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Read fresh on every claim, so the date check sees any claim that has already
                // been saved.
                PlayerRewardData currentData = databaseManager.loadPlayerData(uuid);
                debugLog("Claim check for " + playerName + ": streak=" + currentData.streak() + ", lastClaim=" + currentData.lastClaimDate() + ", today=" + getToday());

                if (!canClaim(currentData)) {
                    ClaimOutcome alreadyClaimedOutcome = new ClaimOutcome(false, getNextRewardDay(currentData), currentData.streak(), "already-claimed");
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(TextUtil.color(languageManager.getMessage("already-claimed")));
                        sendCallback(callback, alreadyClaimedOutcome);
                    });
                    return;
                }

                int nextStreak = calculateNextStreak(currentData);
                int rewardDay = mapStreakToRewardDay(nextStreak);
                int expectedSlot = configManager.getRewardSlot(rewardDay);

                // Only the slot configured for the day this claim would give is accepted. Clicking
                // any other slot ends with wrong-slot and sends the player no message.
                if (!bypassSlotCheck && clickedSlot != expectedSlot) {
                    sendCallbackOnMain(callback, new ClaimOutcome(false, rewardDay, nextStreak, "wrong-slot"));
                    return;
                }

                List<String> commands = configManager.getRewardCommands(rewardDay);
                // A day with no commands is treated as a config error. Nothing is saved, so the
                // streak stays as it was.
                if (commands.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(TextUtil.color(languageManager.getMessage("invalid-config")));
                        sendCallback(callback, new ClaimOutcome(false, rewardDay, nextStreak, "missing-reward-commands"));
                    });
                    return;
                }

                // The new streak and today's date are saved before any reward is given. If the
                // save throws, the catch below reports the database error and no command runs.
                PlayerRewardData newData = new PlayerRewardData(uuid, nextStreak, getToday());
                databaseManager.savePlayerData(newData);

                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player may have quit between the save and this main-thread task.
                    if (!player.isOnline()) {
                        // The claim was saved before, so the previous state is written back and
                        // the reward can still be claimed.
                        savePlayerDataAsync(currentData, () -> { }, () -> { });
                        sendCallback(callback, new ClaimOutcome(false, rewardDay, nextStreak, "player-offline"));
                        return;
                    }

                    // Each configured command runs as the console, with placeholders filled from
                    // the new streak and reward day.
                    for (String command : commands) {
                        String parsedCommand = PlaceholderUtil.apply(player, command, nextStreak, rewardDay);
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsedCommand);
                    }

                    String message = PlaceholderUtil.apply(
                            player,
                            languageManager.getMessage("reward-claimed"),
                            nextStreak,
                            rewardDay
                    );
                    player.sendMessage(TextUtil.color(message));
                    sendRewardSummary(player, nextStreak, rewardDay);
                    playClaimSound(player);

                    // Null on the admin path. On the menu path it is the menu reopen passed in by
                    // the listener.
                    if (afterClaimUiRefresh != null) {
                        afterClaimUiRefresh.run();
                    }

                    sendCallback(callback, new ClaimOutcome(true, rewardDay, nextStreak, "success"));
                    debugLog("Claim success for " + playerName + ": rewardDay=" + rewardDay + ", streak=" + nextStreak);
                });
            } catch (SQLException exception) {
                plugin.getLogger().warning("Fehler beim Abholen eines Daily Rewards: " + exception.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(TextUtil.color(languageManager.getMessage("database-error")));
                    sendCallback(callback, new ClaimOutcome(false, 0, 0, "database-error"));
                });
            } finally {
                // Released when the async part ends, whatever the result. On success the save is
                // already done by then, so a new claim for this player finds today claimed even
                // before the main-thread task runs.
                activeClaims.remove(uuid);
            }
        });
    }

    /**
     * Used on the wrong-slot path, where there is no player message to send alongside the
     * callback.
     */
    private void sendCallbackOnMain(Consumer<ClaimOutcome> callback, ClaimOutcome outcome) {
        Bukkit.getScheduler().runTask(plugin, () -> sendCallback(callback, outcome));
    }

    private void sendCallback(Consumer<ClaimOutcome> callback, ClaimOutcome outcome) {
        if (callback != null) {
            callback.accept(outcome);
        }
    }

    /**
     * Builds one summary from the day's display lines, joined by the configured separator, with
     * placeholders filled in both. It is sent to chat, the action bar, or both, as each is
     * enabled.
     */
    private void sendRewardSummary(Player player, int streak, int day) {
        List<String> displayLines = configManager.getRewardDisplay(day).stream()
                .map(line -> PlaceholderUtil.apply(player, line, streak, day))
                .toList();

        // A day with no display lines sends nothing, even when both outputs are enabled.
        if (displayLines.isEmpty()) {
            return;
        }

        String separator = PlaceholderUtil.apply(player, configManager.getRewardDisplaySeparator(), streak, day);
        String joinedDisplay = displayLines.stream().collect(Collectors.joining(separator));

        if (configManager.isClaimSummaryChatEnabled()) {
            String chatMessage = PlaceholderUtil.apply(
                    player,
                    languageManager.getMessage("reward-summary-chat"),
                    streak,
                    day
            ).replace("%reward_display%", joinedDisplay);
            player.sendMessage(TextUtil.color(chatMessage));
        }

        if (configManager.isClaimSummaryActionbarEnabled()) {
            String actionbarMessage = PlaceholderUtil.apply(
                    player,
                    languageManager.getMessage("reward-summary-actionbar"),
                    streak,
                    day
            ).replace("%reward_display%", joinedDisplay);
            player.sendActionBar(TextUtil.color(actionbarMessage));
        }
    }

    private void playClaimSound(Player player) {
        if (!configManager.isClaimSoundEnabled()) {
            return;
        }

        player.playSound(
                player.getLocation(),
                configManager.getClaimSound(),
                configManager.getClaimSoundVolume(),
                configManager.getClaimSoundPitch()
        );
    }

    /**
     * A claim made yesterday continues the streak, and a first claim gives 1. An older claim
     * resets to 1 only if reset-if-missed is on. Otherwise the streak still grows by one: stored 5
     * with a last claim three days ago gives 6. A last claim of today also reaches the final line,
     * giving streak+1, which the debug lines show as the next streak.
     */
    private int calculateNextStreak(PlayerRewardData data) {
        LocalDate today = getToday();

        if (data.lastClaimDate() == null) {
            return 1;
        }

        if (data.lastClaimDate().isEqual(today.minusDays(1))) {
            return data.streak() + 1;
        }

        if (data.lastClaimDate().isBefore(today.minusDays(1)) && configManager.shouldResetStreakIfMissedDay()) {
            return 1;
        }

        return data.streak() + 1;
    }

    /**
     * Turns a streak into a reward day. With looping, streak 8 over 7 days gives ((8-1)%7)+1 = 1
     * and starts a new cycle. Otherwise the day is capped at the highest day, so a streak of 1 or
     * more maps to a day from 1 to the highest. A day count of zero or less maps every streak to
     * day 1.
     */
    private int mapStreakToRewardDay(int streak) {
        int highestDay = configManager.getHighestRewardDay();
        if (highestDay <= 0) {
            return 1;
        }
        if (configManager.shouldLoopAfterLastDay()) {
            return ((streak - 1) % highestDay) + 1;
        }
        if (configManager.shouldStayOnLastDay()) {
            return Math.min(streak, highestDay);
        }
        return Math.min(streak, highestDay);
    }

    /**
     * Logged only when debug is enabled. It is also called from the async tasks.
     */
    private void debugLog(String message) {
        if (configManager.isDebugEnabled()) {
            plugin.getLogger().info("[Debug] " + message);
        }
    }

    /**
     * Result passed to claim callbacks. The reason is a short key such as success, wrong-slot or
     * database-error, and day and streak are 0 when the claim failed before data was read.
     */
    public record ClaimOutcome(boolean success, int day, int streak, String reason) {
    }
}
