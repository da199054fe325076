/*
 * Checks the plugin's start, reload and stop: default files written at start, commands renamed or
 * turned off in the config, /ges admin commands, aliases, and player data saved on quit and at
 * stop. The tests also break data files on purpose to check that the broken content is kept next
 * to a fresh file.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Load/start/stop, /ges, aliases, player data kept. */
class LifecycleTest {
    @TempDir
    Path dir;

    @Test
    void loadsRegistersCommandsAndSavesAtStop() throws Exception {
        // Homes are turned off, warps are renamed to "w", and kits are renamed to "give".
        String cfg = "{\"commands\": {\"homes\": {\"enabled\": false}, \"warps\": {\"name\": \"w\"},"
                + " \"kits\": {\"name\": \"give\"}}}";
        try (StandIn s = new StandIn(dir, cfg)) {
            // Both files exist at start even though the test only wrote config.json.
            assertTrue(Files.exists(dir.resolve("config.json")) && Files.exists(dir.resolve("messages.json")));
            String registered = s.run("join Alice", "op Alice", "Alice: /ges commands").saw("Registered:");
            assertTrue(registered.contains("/w (warps)"), registered);
            // Kits renamed to "give" are expected to be registered as /egive, not as /give.
            assertTrue(registered.contains("/egive (kits)"), registered);
            assertFalse(registered.contains("/homes"), registered);
            s.run("Alice: /homes").saw("Unknown command: /homes");
            // With /homes turned off, /sethome still works.
            s.run("Alice: /sethome base").saw("Home 'base' set");
        }
        // This runs after the try block has closed StandIn, so the home must have been written to
        // the player file when the server stopped.
        Path file = dir.resolve("playerdata/" + StandInServer.uuidOf("Alice") + ".json");
        assertTrue(Files.readString(file).contains("\"base\""));
    }

    @Test
    void gesOverviewHelpVersionAndReload() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            s.run("join Alice", "op Alice", "Alice: /ges").saw("/ges help - command overview");
            s.run("Alice: /ges version").saw("FenmenexEssentials v2.0.0 - ");
            s.run("Alice: /ges help").saw("Admin: /setwarp");
            // All four data files are broken before the reload.
            for (String f : List.of("config", "warps", "spawns", "kits")) Files.writeString(dir.resolve(f + ".json"), "{ broken");
            s.run("Alice: /ges reload", "Alice: /ges alias add hm home").saw("Alias '/hm' -> 'home' registered");
            // The broken config.json stays in place, and the alias command still works after the
            // reload.
            assertEquals("{ broken", Files.readString(dir.resolve("config.json")));
            // The broken warps, spawns and kits files are kept as ".json.broken" copies.
            for (String f : List.of("warps", "spawns", "kits")) assertEquals("{ broken", Files.readString(dir.resolve(f + ".json.broken")));
            Files.writeString(dir.resolve("messages.json"), "{\"prefix\": \"[X] \"}");
            Files.writeString(dir.resolve("warps.json"),
                    "{\"gate\": {\"loc\": {\"world\": \"default\", \"x\": 3, \"y\": 64, \"z\": 3}}}");
            // The new prefix from messages.json already shows up on the reload's own confirmation.
            s.run("Alice: /ges reload").saw("[X] Configuration and messages reloaded.");
            s.run("Alice: /warps").saw("- gate (default: 3, 64, 3)");
            s.run("join Bob", "Bob: /ges reload").saw("[Bob] [X] You don't have permission");
        }
    }

    @Test
    void aliasesRunTheirTargetWithArguments() throws Exception {
        // A warmup of 0 lets /home teleport at once, so the alias result can be checked on the
        // same run.
        String cfg = "{\"aliases\": {\"hm\": \"home\"}, \"commands\": {\"home\": {\"warmupSeconds\": 0}}}";
        try (StandIn s = new StandIn(dir, cfg)) {
            s.run("join Alice", "op Alice", "Alice: /sethome base", "move Alice 40 64 40", "Alice: /hm base")
                    .saw("[Alice] teleported to default (0.5, 64, 0.5)");
            // An alias target may hold several words, and they all run as the target command with
            // its arguments.
            s.run("Alice: /ges alias add sl spawns list").saw("Alias '/sl' -> 'spawns list' registered");
            s.run("Alice: /sl").saw("No spawn has been set yet");
            s.run("Alice: /ges alias list").saw("/sl -> spawns list");
            s.run("Alice: /ges alias del sl").saw("Alias '/sl' removed");
            // Removing an alias also takes it out of the saved config.json.
            assertFalse(Files.readString(dir.resolve("config.json")).contains("\"sl\""));
        }
    }

    @Test
    void playerDataSurvivesQuitAndRestart() throws Exception {
        Path carl = dir.resolve("playerdata/" + StandInServer.uuidOf("Carl") + ".json");
        Files.createDirectories(carl.getParent());
        Files.writeString(carl, "{ broken");
        try (StandIn s = new StandIn(dir, null)) {
            s.run("join Bob", "Bob: /sethome base", "quit Bob");
            assertTrue(Files.exists(dir.resolve("playerdata/" + StandInServer.uuidOf("Bob") + ".json")));
            s.run("join Carl", "Carl: /sethome c");
            // A directory under Carl's file path blocks the save when he quits.
            Files.createDirectories(carl.resolve("blocked"));
            s.run("quit Carl");
            Files.delete(carl.resolve("blocked"));
            Files.delete(carl);
            // Once the block is gone, another player's join and quit lead to Carl's file being
            // written, and it holds the home he set.
            s.run("join Bob", "quit Bob");
            assertTrue(Files.readString(carl).contains("\"c\""));
            assertEquals("{ broken", Files.readString(carl.resolveSibling(carl.getFileName() + ".broken")));
        }
        // A second server on the same folder must read back what the first one saved.
        try (StandIn s = new StandIn(dir, null)) {
            s.run("join Alice", "Alice: /seen bob").saw("Bob was last seen");
            s.run("join Bob", "Bob: /homes").saw("- base (default: 0, 64, 0)");
            // Bob's homes are listed just once.
            assertEquals(1, s.count("Your homes"));
        }
    }
}
