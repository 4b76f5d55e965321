/*
 * Plays the player's side: enabling the plug-in, the /daily menu, claiming by clicking a slot and
 * the notice sent after joining. Each check reads the plain text the server prints for chat,
 * action bar, sounds, opened inventories and console commands.
 */
package de.belrerio.dailyrewards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class PlayerJobsTest extends ServerTest {

    @Test
    void enableWritesItsFilesAndAnswersBothCommands() {
        assertTrue(enableOutput.contains("DailyRewards wurde erfolgreich aktiviert."), enableOutput);
        // Enabling must leave the config, both language files and the SQLite database in the data
        // folder.
        for (String file : new String[] {"config.yml", "languages/de_DE.yml", "languages/en_US.yml", "dailyrewards.db"}) {
            assertTrue(new File(dataFolder, file).isFile(), file);
        }
        assertTrue(run("cmd console daily").contains("CONSOLE chat: [Daily] Dieser Befehl ist nur fuer Spieler."));
        assertTrue(run("cmd console dailyadmin").contains("CONSOLE chat: [Daily] Nutzung: /dailyadmin"));
    }

    @Test
    void dailyOpensTheMenuWithDayOneAvailable() {
        String output = run("join Alex", "cmd Alex daily");

        assertTrue(output.contains("Alex opens inventory: Taegliche Belohnungen"), output);
        // Days 1 to 7 sit in slots 10 to 16 and the streak book in slot 26; with no claim yet, day
        // 1 is a claimable chest and days 2 and 7 are barriers.
        assertTrue(output.contains("slot 10: CHEST \"Tag 1 - abholbar\" lore: Belohnung: | 8x Brot | Klicke zum Abholen!"), output);
        assertTrue(output.contains("slot 11: BARRIER \"Tag 2 - gesperrt\" lore: Belohnung: 5x Eisenbarren"), output);
        assertTrue(output.contains("slot 16: BARRIER \"Tag 7 - gesperrt\" lore: Belohnung: 5x Diamant, 1x Goldener Apfel"), output);
        assertTrue(output.contains("slot 26: BOOK \"Deine Serie\" lore: Serie: 0 Tage | Naechster Tag: 1"), output);
        // A leftover & or % would mean a colour code or placeholder went unprocessed.
        assertFalse(output.contains("&") || output.contains("%") || output.contains("Missing"), output);
    }

    @Test
    void clickingTheAvailableDayClaimsOncePerDay() throws Exception {
        run("join Alex", "cmd Alex daily");

        String wrongSlot = run("click Alex 11");
        assertFalse(wrongSlot.contains("runs command"), wrongSlot);
        // Clicking a locked day writes nothing: Alex still has no row at all.
        assertEquals("none", row("Alex"));

        String claim = run("click Alex 10");
        assertTrue(claim.contains("CONSOLE runs command: give Alex bread 8"), claim);
        assertTrue(claim.contains("Alex chat: [Daily] Belohnung fuer Tag 1 abgeholt. Serie: 1"), claim);
        assertTrue(claim.contains("Alex chat: [Daily] Erhalten: 8x Brot"), claim);
        assertTrue(claim.contains("Alex actionbar: Erhalten: 8x Brot"), claim);
        assertTrue(claim.contains("Alex hears: ENTITY_PLAYER_LEVELUP"), claim);
        // After the claim the open menu is redrawn, with day 1 claimed and day 2 marked for
        // tomorrow.
        assertTrue(claim.contains("slot 10: LIME_STAINED_GLASS_PANE \"Tag 1 - abgeholt\""), claim);
        assertTrue(claim.contains("slot 11: CLOCK \"Tag 2 - morgen\""), claim);
        assertEquals("1|" + TODAY, row("Alex"));

        String again = run("click Alex 10");
        assertTrue(again.contains("Alex chat: [Daily] Du hast deine Belohnung heute schon abgeholt."), again);
        assertFalse(again.contains("runs command"), again);
    }

    @Test
    void joinNoticeComesAfterTheDelayOnlyWhileClaimable() {
        long start = System.nanoTime();
        String join = run("join Alex");
        // A tick is 50 ms, so a join.delay-ticks of 40 means this run cannot return before 2000
        // ms.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 40 * 50, "the notice waits for join.delay-ticks");
        assertTrue(join.contains("Alex chat: [Daily] Hallo Alex, deine Belohnung fuer Tag 1 wartet: /daily"), join);
        assertTrue(join.contains("Alex actionbar: Tag 1 ist abholbar: /daily"), join);

        String rejoin = run("cmd console dailyadmin claimfor Alex", "quit Alex", "join Alex");
        // Once today's reward is claimed, a later join sends neither the greeting nor the action
        // bar hint.
        assertFalse(rejoin.contains("Hallo") || rejoin.contains("actionbar: Tag"), rejoin);
    }
}
