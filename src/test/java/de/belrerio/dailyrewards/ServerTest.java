/*
 * Tests use run to send lines, editConfig to change settings the way an admin does, and row to
 * read stored data straight from the SQLite file. uuid gives the key the plug-in stores for a
 * name.
 */
package de.belrerio.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets the stand-in server in its own folder, with the plug-in loaded from the build's own
 * classes and resources, driven by console lines.
 */
abstract class ServerTest {

    /**
     * Europe/Berlin is the timezone in the bundled config, so this is the date the plug-in stores
     * for a claim made today.
     */
    static final LocalDate TODAY = LocalDate.now(ZoneId.of("Europe/Berlin"));

    @TempDir
    Path folder;
    File dataFolder;
    String enableOutput;
    private Server server;

    @BeforeEach
    void start() {
        start(false);
    }

    void start(boolean placeholderApi) {
        server = new Server(folder.toFile(), null, placeholderApi);
        dataFolder = new File(folder.toFile(), "plugins/DailyRewards");
        // DailyRewardsPlugin's code source is the build's class folder, from which the server
        // reads plugin.yml and the main class.
        enableOutput = String.join("\n",
                server.loadPlugin(DailyRewardsPlugin.class.getProtectionDomain().getCodeSource().getLocation()));
    }

    String run(String... lines) {
        StringBuilder output = new StringBuilder();
        for (String line : lines) {
            // The output of every line is joined in order, one printed line per text line.
            server.run(line).forEach(printed -> output.append(printed).append('\n'));
        }
        return output.toString();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Changes the data folder's config.yml as an admin would, then reloads; returns the reload output. */
    String editConfig(String oldText, String newText) throws IOException {
        Path config = new File(dataFolder, "config.yml").toPath();
        String text = Files.readString(config);
        // Failing when the old text is absent keeps a mistyped setting from silently leaving the
        // default config in place.
        assertNotEquals(text, text.replace(oldText, newText), "config.yml holds no " + oldText);
        Files.writeString(config, text.replace(oldText, newText));
        return run("cmd console dailyadmin reload");
    }

    static UUID uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /** The stored "streak|last claim" of a player, or "none" without a row. */
    String row(String name) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "dailyrewards.db"));
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT streak, last_claim_date FROM player_rewards WHERE uuid = ?")) {
            statement.setString(1, uuid(name).toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // A NULL last_claim_date comes back from getString as null and is appended as the
                // text null, as in 0|null.
                return resultSet.next() ? resultSet.getInt(1) + "|" + resultSet.getString(2) : "none";
            }
        }
    }
}
