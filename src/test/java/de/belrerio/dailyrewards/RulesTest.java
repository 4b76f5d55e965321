/*
 * Checks how the streak settings in config.yml decide the next claim: a claim the day after
 * continues the streak, a gap resets it only when configured, and after the last of seven days the
 * day loops or stays. Bad timezone or language values fall back with a warning.
 */
package de.belrerio.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RulesTest extends ServerTest {

    /**
     * Sets a state directly and returns the debug lines, whose next streak and next day show what
     * a claim would give.
     */
    private String debugAfter(int streak, String lastClaim) {
        return run("cmd console dailyadmin setstreak Alex " + streak,
                "cmd console dailyadmin setlastclaim Alex " + lastClaim,
                "cmd console dailyadmin debug Alex");
    }

    @Test
    void aClaimTheDayAfterGrowsTheStreak() throws Exception {
        run("join Alex", "cmd console dailyadmin setstreak Alex 3", "cmd console dailyadmin setlastclaim Alex yesterday");

        String output = run("cmd console dailyadmin claimfor Alex");
        // Streak 3 claimed yesterday makes this claim day 4, whose reward command gives experience
        // bottles.
        assertTrue(output.contains("CONSOLE runs command: give Alex experience_bottle 16"), output);
        assertTrue(output.contains("Belohnung fuer Tag 4 fuer Alex abgeholt. Serie: 4"), output);
        assertEquals("4|" + TODAY, row("Alex"));
    }

    @Test
    void aMissedDayResetsTheStreakOnlyWhenConfigured() throws Exception {
        run("join Alex", "quit Alex");
        String twoDaysAgo = TODAY.minusDays(2).toString();
        // Two days ago leaves a missed day, so the next streak starts again at 1.
        assertTrue(debugAfter(3, twoDaysAgo).contains("Naechste Serie: 1 | naechster Tag: 1"));

        editConfig("reset-streak-if-missed-day: true", "reset-streak-if-missed-day: false");
        assertTrue(debugAfter(3, twoDaysAgo).contains("Naechste Serie: 4 | naechster Tag: 4"));
    }

    @Test
    void afterTheLastDayTheDaysLoopOrStayOnTheLast() throws Exception {
        run("join Alex", "quit Alex");
        // Streak 7 from yesterday gives next streak 8; with seven days and looping on, 8 maps back
        // to day 1.
        assertTrue(debugAfter(7, "yesterday").contains("Naechste Serie: 8 | naechster Tag: 1 von 7"));

        editConfig("loop-after-last-day: true", "loop-after-last-day: false");
        assertTrue(debugAfter(7, "yesterday").contains("Naechste Serie: 8 | naechster Tag: 7 von 7"));
    }

    @Test
    void aMalformedTimezoneFallsBackToBerlin() throws Exception {
        editConfig("timezone: Europe/Berlin", "timezone: UTC+1:00");

        String output = run("join Alex", "cmd console dailyadmin claimfor Alex");
        assertTrue(output.contains("[WARNING] [DailyRewards] Ungueltige timezone in config.yml: UTC+1:00. Nutze Europe/Berlin."), output);
        // After the fallback the stored date equals TODAY, which is also computed in
        // Europe/Berlin.
        assertEquals("1|" + TODAY, row("Alex"));
    }

    @Test
    void anUnknownLanguageFallsBackToGerman() throws Exception {
        String output = editConfig("language: de_DE", "language: fr_FR");
        assertTrue(output.contains("[WARNING] [DailyRewards] Language file fr_FR.yml was not found. Falling back to de_DE.yml."), output);
        assertTrue(output.contains("CONSOLE chat: [Daily] Konfiguration und Sprache neu geladen."), output);
    }

    @Test
    void placeholderApiFillsRewardCommands() throws Exception {
        editConfig("give %player% bread 8", "give %player_name% bread 8");
        // PlaceholderAPI is only detected at enable, so the server restarts with it reported
        // enabled; the edited config.yml stays in the same folder.
        stop();
        start(true);
        assertTrue(enableOutput.contains("PlaceholderAPI gefunden. Externe Placeholder werden unterstuetzt."));

        String output = run("join Alex", "cmd console dailyadmin claimfor Alex");
        // %player_name% is filled only by PlaceholderAPI, while the plug-in itself replaces
        // %player%.
        assertTrue(output.contains("CONSOLE runs command: give Alex bread 8"), output);
    }
}
