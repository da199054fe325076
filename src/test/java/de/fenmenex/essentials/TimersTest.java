/*
 * Checks the plugin's real-time timers. Alice starts from a stored playtime just under an hour, so
 * a live session earns her the 60-minute reward, and the reward's command text is run with her
 * name. Auto-broadcast messages go out in list order, and the rotation does not advance while no
 * one is online.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Playtime and rewards, auto-broadcasts (real-time timers of a minute and ten seconds). */
class TimersTest {
    @TempDir
    Path dir;

    @Test
    void playtimeIsCountedAndRewardGiven() throws Exception {
        // Alice's file is named by her UUID and holds 3550 seconds. That is 50 short of 3600, or
        // 60 minutes, so the reward is awaited for up to 65 seconds.
        Files.createDirectories(dir.resolve("playerdata"));
        Files.writeString(dir.resolve("playerdata/" + StandInServer.uuidOf("Alice") + ".json"),
                "{\"name\": \"Alice\", \"firstJoin\": 1, \"playtimeSeconds\": 3550}");
        // {player} is replaced by the player's name, which gives "gave 1x Diamond to Alice".
        String cfg = "{\"playtimeRewards\": [{\"minutes\": 60, \"commands\": [\"give {player} Diamond 1\"]}]}";
        try (StandIn s = new StandIn(dir, cfg)) {
            s.run("join Alice").await("[Alice] [GE] You received a reward for 60 minutes of playtime!", 65);
            s.await("[server] gave 1x Diamond to Alice", 2);
            // 3600 seconds show as 1h 0m.
            s.run("Alice: /playtime").saw("Your playtime: 1h 0m");
        }
    }

    @Test
    void broadcastsRotateOnlyWhilePlayersAreOnline() throws Exception {
        String cfg = "{\"autoBroadcasts\": [{\"enabled\": true, \"intervalSeconds\": 10, \"messages\": [\"&aVote!\", \"Shop open\"]}]}";
        try (StandIn s = new StandIn(dir, cfg)) {
            // Eleven seconds pass with nobody online, longer than the 10-second interval. The
            // first line Alice sees is still the first message, shown without its &a code, so
            // nothing advanced while the server was empty.
            StandIn.sleep(11_000);
            s.run("join Alice").await("[Alice] Vote!", 11);
            assertFalse(s.printed("Shop open"));
            s.await("[Alice] Shop open", 13);
        }
    }
}
