/*
 * Keeps one SQLite connection to a database file in the plugin's data folder, storing each
 * player's streak and last claim date keyed by UUID text. initialize() must succeed before loading
 * or saving, since both use the connection it opens; it also creates the table and adds columns
 * that older schemas lack. loadPlayerData and savePlayerData are synchronized on this instance, so
 * they never use the connection at the same time, and close() releases it. Dates are stored as ISO
 * text via LocalDate.toString and parsed back with LocalDate.parse.
 */
package de.belrerio.dailyrewards.database;

import de.belrerio.dailyrewards.DailyRewardsPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.UUID;

public final class DatabaseManager {

    private final DailyRewardsPlugin plugin;
    private Connection connection;

    public DatabaseManager(DailyRewardsPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean initialize() {
        try {
            File databaseFile = new File(plugin.getDataFolder(), "dailyrewards.db");

            // The data folder must exist before SQLite can create the file; if it cannot be
            // created, no connection is opened and false is returned.
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().severe("Plugin-Ordner konnte nicht erstellt werden.");
                return false;
            }

            // If a later step throws, this connection stays assigned while initialize() returns
            // false, and close() will still close it.
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());

            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS player_rewards (
                        uuid TEXT PRIMARY KEY,
                        streak INTEGER NOT NULL DEFAULT 0,
                        last_claim_date TEXT
                    );
                    """);
            }

            // Older databases may lack these columns
            ensureColumnExists("streak", "INTEGER NOT NULL DEFAULT 0");
            ensureColumnExists("last_claim_date", "TEXT");

            return true;
        } catch (SQLException exception) {
            plugin.getLogger().severe("SQLite-Fehler beim Start: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Checks first because SQLite rejects ADD COLUMN for a column that already exists. The name
     * and definition are concatenated into the SQL, and the only callers pass fixed literals.
     */
    private void ensureColumnExists(String columnName, String definition) throws SQLException {
        if (hasColumn(columnName)) {
            return;
        }

        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("ALTER TABLE player_rewards ADD COLUMN " + columnName + " " + definition + ";");
            plugin.getLogger().info("SQLite-Migration: Spalte " + columnName + " wurde hinzugefuegt.");
        }
    }

    private boolean hasColumn(String columnName) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA table_info(player_rewards);")) {

            while (resultSet.next()) {
                String name = resultSet.getString("name");

                if (columnName.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An unknown UUID returns streak 0 and a null date without inserting a row. A null or blank
     * stored date also becomes null. Other text must be in ISO yyyy-MM-dd form, or LocalDate.parse
     * throws DateTimeParseException rather than SQLException.
     */
    public synchronized PlayerRewardData loadPlayerData(UUID uuid) throws SQLException {
        String sql = "SELECT streak, last_claim_date FROM player_rewards WHERE uuid = ?";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());

            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return new PlayerRewardData(uuid, 0, null);
                }

                int streak = resultSet.getInt("streak");
                String lastClaimDateString = resultSet.getString("last_claim_date");

                LocalDate lastClaimDate = null;

                if (lastClaimDateString != null && !lastClaimDateString.isBlank()) {
                    lastClaimDate = LocalDate.parse(lastClaimDateString);
                }

                return new PlayerRewardData(uuid, streak, lastClaimDate);
            }
        }
    }

    /**
     * Upsert keyed on uuid: a new player gets a row, and an existing row has both fields
     * overwritten. A null date is written as SQL NULL, which loadPlayerData maps back to null.
     */
    public synchronized void savePlayerData(PlayerRewardData data) throws SQLException {
        String sql = """
            INSERT INTO player_rewards (uuid, streak, last_claim_date)
            VALUES (?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                streak = excluded.streak,
                last_claim_date = excluded.last_claim_date;
            """;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, data.uuid().toString());
            statement.setInt(2, data.streak());

            if (data.lastClaimDate() == null) {
                statement.setNull(3, java.sql.Types.VARCHAR);
            } else {
                statement.setString(3, data.lastClaimDate().toString());
            }

            statement.executeUpdate();
        }
    }

    /**
     * Does nothing when no connection was ever opened; a failure while closing is only logged.
     */
    public void close() {
        if (connection == null) {
            return;
        }

        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().warning("SQLite-Verbindung konnte nicht sauber geschlossen werden: " + exception.getMessage());
        }
    }
}
