/*
 * Checks each /dailyadmin subcommand by sending console lines and matching the printed replies,
 * which are in German because the bundled config selects de_DE. It also reads back the stored row.
 * A subcommand given Alex's UUID works even before he has joined. The row holds "streak|last
 * claim", so a subcommand that changes one field leaves the other as it was.
 */
package de.belrerio.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTest {

    private UUID alex;

    @BeforeEach
    void findAlex() {
        // The server derives this UUID from the name alone, as an offline-mode server does, so it
        // equals the key the plug-in writes for Alex even in tests where he never joins.
        alex = uuid("Alex");
    }

    @Test
    void reloadPicksUpTheChangedLanguage() throws Exception {
        // The reply comes out in English only because reload re-read the edited language setting;
        // under de_DE the same message is German.
        String output = editConfig("language: de_DE", "language: en_US");
        assertTrue(output.contains("CONSOLE chat: [Daily] Configuration and language reloaded."), output);
    }

    @Test
    void infoFindsPlayersByNameAndUuid() {
        // Joining once and leaving makes the name known while Alex is offline; a player with no
        // claim yet reads as streak 0, last claim never, day 1 and claimable.
        String byName = run("join Alex", "quit Alex", "cmd console dailyadmin info Alex");
        assertTrue(byName.contains("Alex (" + alex + "): Serie 0, letzter Claim never, naechster Tag 1, abholbar true"), byName);

        String byUuid = run("cmd console dailyadmin info " + alex);
        assertTrue(byUuid.contains("Alex (" + alex + "): Serie 0"), byUuid);

        String unknown = run("cmd console dailyadmin info Nobody");
        assertTrue(unknown.contains("Spieler Nobody wurde nicht gefunden."), unknown);
    }

    @Test
    void debugPrintsEveryLineFilled() {
        String output = run("cmd console dailyadmin debug " + alex);
        // Alex never joins here, so the server knows no name for his UUID and the header shows the
        // UUID in both places.
        assertTrue(output.contains("CONSOLE chat: [Daily] Debug fuer " + alex + " (" + alex + ")"), output);
        assertTrue(output.contains("Serie: 0 | letzter Claim: never | heute: " + TODAY), output);
        assertTrue(output.contains("Naechste Serie: 1 | naechster Tag: 1 von 7 | abholbar: true"), output);
        assertTrue(output.contains("Reset bei Luecke: true | Neustart nach letztem Tag: true"), output);
    }

    @Test
    void resetClearsStreakAndLastClaim() throws Exception {
        run("cmd console dailyadmin setstreak " + alex + " 5", "cmd console dailyadmin setlastclaim " + alex + " today");
        // Both subcommands were needed for this row: setstreak alone stores the streak with no
        // date.
        assertEquals("5|" + TODAY, row("Alex"));

        String output = run("cmd console dailyadmin reset " + alex);
        assertTrue(output.contains("zurueckgesetzt: Serie 0, letzter Claim never"), output);
        // reset keeps the row but clears the date column, whose SQL NULL row() renders as the text
        // null.
        assertEquals("0|null", row("Alex"));
    }

    @Test
    void setStreakTakesWholeNumbersFromZero() throws Exception {
        String output = run("cmd console dailyadmin setstreak " + alex + " 3");
        assertTrue(output.contains("auf 3 gesetzt"), output);
        assertEquals("3|null", row("Alex"));

        assertTrue(run("cmd console dailyadmin setstreak " + alex + " abc").contains("abc ist keine gueltige Zahl"));
        assertTrue(run("cmd console dailyadmin setstreak " + alex + " -1").contains("-1 ist keine gueltige Zahl"));
        // Neither rejected value, letters or a number below zero, touched the stored row.
        assertEquals("3|null", row("Alex"));
    }

    @Test
    void setLastClaimTakesWordsAndIsoDates() throws Exception {
        run("cmd console dailyadmin setlastclaim " + alex + " yesterday");
        assertEquals("0|" + TODAY.minusDays(1), row("Alex"));

        run("cmd console dailyadmin setlastclaim " + alex + " none");
        assertEquals("0|null", row("Alex"));

        // Besides today, yesterday and none, a day.month.year date is refused.
        String invalid = run("cmd console dailyadmin setlastclaim " + alex + " 31.12.2024");
        assertTrue(invalid.contains("31.12.2024 ist kein gueltiges Datum"), invalid);
    }

    @Test
    void openShowsTheMenuToAnOnlinePlayer() {
        String output = run("join Alex", "cmd console dailyadmin open Alex");
        assertTrue(output.contains("Alex opens inventory: Taegliche Belohnungen"), output);
        assertTrue(output.contains("CONSOLE chat: [Daily] Menue fuer Alex geoeffnet."), output);

        String offline = run("cmd console dailyadmin open Carl");
        assertTrue(offline.contains("Spieler Carl ist nicht online."), offline);
    }

    @Test
    void claimForClaimsOnceAndReportsTheReason() throws Exception {
        String first = run("join Alex", "cmd console dailyadmin claimfor Alex");
        // give is no plug-in command, so the server prints it as the console's command line; that
        // is how the day 1 reward becomes visible.
        assertTrue(first.contains("CONSOLE runs command: give Alex bread 8"), first);
        assertTrue(first.contains("CONSOLE chat: [Daily] Belohnung fuer Tag 1 fuer Alex abgeholt. Serie: 1"), first);
        assertEquals("1|" + TODAY, row("Alex"));

        String second = run("cmd console dailyadmin claimfor Alex");
        assertTrue(second.contains("CONSOLE chat: [Daily] Keine Belohnung fuer Alex: already-claimed"), second);
    }

    @Test
    void tabCompletesSubcommandsNamesAndDates() {
        assertTrue(run("tab console dailyadmin se").contains("tab: setstreak, setlastclaim\n"));
        assertTrue(run("join Alex", "tab console dailyadmin info A").contains("tab: Alex\n"));
        // The trailing space starts an empty last argument, so every date choice is offered,
        // ending with today's ISO date.
        assertTrue(run("tab console dailyadmin setlastclaim Alex ")
                .contains("tab: today, yesterday, none, " + TODAY + "\n"));
    }

    @Test
    void permissionsGateEachSubcommand() {
        String none = run("join Carl", "cmd Carl dailyadmin info Carl");
        assertTrue(none.contains("Carl chat: [Daily] Dazu hast du keine Berechtigung."), none);

        String info = run("perm Carl dailyrewards.admin.info", "cmd Carl dailyadmin info Carl");
        assertTrue(info.contains("Carl chat: [Daily] Carl ("), info);
        // dailyrewards.admin.info grants info only; reset needs a node of its own.
        assertTrue(run("cmd Carl dailyadmin reset Carl").contains("Dazu hast du keine Berechtigung."));
        assertTrue(run("cmd Carl dailyadmin").contains("Nutzung: /dailyadmin"));
    }
}
