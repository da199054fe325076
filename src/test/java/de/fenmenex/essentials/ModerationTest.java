/*
 * Checks warnings and bans, join and quit messages with the MOTD, AFK and vanish. Players can join
 * with an IP address, and kicks, refusals and hide/show calls appear as printed server lines.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Warnings and bans, join/quit/MOTD, AFK, vanish. */
class ModerationTest {
    @TempDir
    Path dir;

    @Test
    void warningsAutoBanAndBansByUuidNameAndIp() throws Exception {
        // Reaching 2 warnings runs each listed command, with {player} replaced by the warned
        // player's name.
        String cfg = "{\"warn\": {\"autoPunishThreshold\": 2, \"autoPunishCommands\": [\"give {player} Apple 1\"]}}";
        // The broken bans file is kept as "bans.json.broken", which the last line of this test
        // checks.
        Files.writeString(dir.resolve("bans.json"), "[ broken");
        try (StandIn s = new StandIn(dir, cfg)) {
            s.run("join Alice", "op Alice", "join Bob 127.0.0.5", "Alice: /warn Bob spam").saw("Warned Bob (1 warnings): spam");
            s.saw("[Bob] [GE] You have been warned by Alice: spam (1 warnings)");
            s.run("Alice: /warnings Bob").saw("#1 by Alice, 0s ago: spam");
            // The second warning reaches the threshold, so Bob is banned for 15 minutes and
            // kicked.
            s.run("Alice: /warn Bob spam again").saw("Bob reached 2 warnings and was auto-banned for 15 minutes.");
            s.saw("[Bob] disconnected: You are banned from this server! | Reason: Too many warnings");
            // The punish command runs after the kick, so the give fails because Bob is no longer
            // online.
            s.saw("[server] give: Bob is not online");
            s.run("join Bob").saw("[server] Bob was refused: You are banned");
            // Dave has never been banned but joins from Bob's address, and he is disconnected soon
            // after joining.
            s.run("join Dave 127.0.0.5").await("[Dave] disconnected: You are banned", 3);
            s.run("Alice: /unban bob").saw("Ban of bob lifted.");
            // After the ban is lifted, Bob has no warnings left.
            s.run("join Bob", "Alice: /warnings Bob").saw("Bob has no warnings.");
            s.run("Alice: /warn Bob late", "Alice: /clearwarnings Bob").saw("Cleared all warnings of Bob.");
            s.run("Alice: /permban Bob griefing").saw("Banned Bob permanently: griefing");
            s.run("join Bob").saw("Remaining: permanent");
            // A player who has never joined cannot be banned by name, and unbanning someone not
            // banned is refused.
            s.run("Alice: /ban Carl 5 x").saw("Player 'Carl' has never joined");
            s.run("Alice: /unban Carl").saw("Carl is not banned.");
        }
        assertEquals("[ broken", Files.readString(dir.resolve("bans.json.broken")));
    }

    @Test
    void joinQuitMessagesSuppressServerPacketsAndMotd() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            // On his first join Bob gets a welcome broadcast, and the MOTD reaches him a little
            // later, so await is used.
            s.run("join Alice", "join Bob").saw("[Alice] * Welcome Bob to the server! *");
            s.await("[Bob] ==== Welcome to MyServer ====", 3);
            s.saw("[Bob] Welcome Bob! There are 2 player(s) online.");
            s.run("quit Bob").saw("[Alice] Bob left the server.");
            // His second join gets the plain join message instead of the welcome.
            s.run("join Bob").saw("[Alice] Bob joined the server.");
            s.await("[Bob] ==== Welcome to MyServer ====", 3);
            // After the delayed messages have passed, a world change must print no join message,
            // no MOTD and no ServerMessage packet.
            StandIn.sleep(3500);
            s.run("move Bob 1 64 1 lobby");
            StandIn.sleep(2500);
            assertFalse(s.printed("joined the server") || s.printed("Welcome to MyServer") || s.printed("packet ServerMessage"));
            s.run("Bob: /rules").saw("[Bob] 2. No griefing or stealing.");
            s.run("Bob: /discord").saw("[Bob] https://discord.gg/yourserver");
            assertFalse(s.printed("packet ServerMessage"));
        }
        // With the custom messages off and suppression off, the server's own join and leave
        // packets reach the other players.
        String cfg = "{\"joinQuit\": {\"customJoinMessage\": false, \"suppressDefaultMessages\": false}}";
        try (StandIn s = new StandIn(dir, cfg)) {
            s.run("join Alice", "join Bob").saw("[Alice] packet ServerMessage server.general.playerJoinedWorld Bob");
            s.run("quit Bob").saw("[Alice] packet ServerMessage server.general.playerLeftWorld Bob");
        }
    }

    @Test
    void afkToggleIdleCheckAndActivity() throws Exception {
        // Players count as AFK after 30 seconds without activity.
        try (StandIn s = new StandIn(dir, "{\"afk\": {\"afkAfterSeconds\": 30}}")) {
            s.run("join Alice", "join Bob", "Alice: /afk").saw("[Bob] * Alice is now AFK.");
            s.run("Alice: /afk").saw("[Bob] * Alice is no longer AFK.");
            // Only Alice moves, so Bob is the one who goes idle and becomes AFK within 50 seconds.
            s.run("move Alice 3 64 3").await("[Alice] * Bob is now AFK.", 50);
            // Chatting counts as activity and ends Bob's AFK state.
            s.run("Bob: hi").saw("[Alice] * Bob is no longer AFK.");
        }
    }

    @Test
    void vanishHidesFromNonOpsAndLastsAcrossRejoin() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            // Carl is an operator, so he still sees Alice while Bob, who is not, is sent a hide
            // and a fake leave message.
            s.run("join Alice", "op Alice", "join Bob", "join Carl", "op Carl", "Alice: /vanish").saw("You are now invisible.");
            s.saw("[Bob] no longer sees Alice");
            s.saw("[Bob] Alice left the server.");
            assertFalse(s.printed("[Carl] no longer sees"));
            // A vanished player takes no damage.
            s.run("damage Alice 10").saw("[server] Alice is invulnerable");
            s.run("quit Alice", "join Alice").saw("[Alice] [GE] Reminder: you are still vanished.");
            // Vanish lasts across Alice's rejoin, and Bob is hidden from her again when he
            // rejoins.
            s.run("quit Bob", "join Bob").saw("[Bob] no longer sees Alice");
            s.run("Alice: /vanish").saw("[Bob] sees Alice again");
            s.saw("[Bob] Alice joined the server.");
            // After vanish is off, the same 10 damage leaves Alice at 90.
            s.run("damage Alice 10").saw("[server] Alice has 90 health");
        }
    }
}
