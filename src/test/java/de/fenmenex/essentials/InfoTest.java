/*
 * Checks the player information commands: /list, /seen, /playtime, /joindate and /whois, including
 * how AFK and vanish change what they show.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player info. */
class InfoTest {
    @TempDir
    Path dir;

    @Test
    void listSeenPlaytimeJoindateWhois() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            s.run("join Alice", "op Alice", "join Bob", "join Carl", "Carl: /afk", "Alice: /vanish");
            // Vanished Alice is left out of both the count and the names Bob sees, while the
            // operator on the next lines sees all 3 players.
            String list = s.run("Bob: /list").saw("[Bob] [GE] Online (2/2)");
            assertFalse(list.contains("Alice"), list);
            s.saw("[AFK] Carl");
            s.run("Alice: /list").saw("Online (3/3)");
            s.run("quit Carl", "Bob: /seen Carl").saw("Carl was last seen 0s ago.");
            s.run("Bob: /seen alice").saw("Alice is currently online (for 0s).");
            s.run("Bob: /playtime").saw("Your playtime: 0s");
            s.run("Bob: /playtime Carl").saw("Playtime of Carl: 0s");
            // Only the first digits of the date are matched, so the test does not depend on the
            // day it runs.
            s.run("Bob: /joindate Carl").saw("Carl first joined on 20");
            s.run("Bob: /joindate Zed").saw("Player 'Zed' has never joined");
            s.run("move Bob -2.5 64 0.5", "Alice: /whois Bob").saw("==== Player info: Bob ====");
            // The position -2.5, 0.5 is shown as (-3, 64, 0), so coordinates are rounded down, not
            // cut toward zero.
            s.saw("Location: default (-3, 64, 0)");
            s.run("Alice: /whois Alice").saw("States: vanished");
        }
    }
}
