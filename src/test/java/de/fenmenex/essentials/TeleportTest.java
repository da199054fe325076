/*
 * Runs the plugin's teleport features through scripted players and checks the lines they print.
 * Each test starts a StandIn over a fresh temporary directory with a JSON config. It feeds that
 * StandIn script lines such as join, op, move, perm, quit or "Name: /command". saw then expects
 * output that is printed at once, and await waits up to the given number of seconds for output
 * that comes later. The features covered are the command gate, homes, warps, spawns, teleport
 * requests, admin teleports and /back.
 */
package de.fenmenex.essentials;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command gate, homes, warps, spawns, requests, admin teleports, /back. */
class TeleportTest {
    /** No warmups, so teleports happen at once. */
    static final String NO_WARMUP = "{\"commands\": {\"home\": {}, \"warps\": {}, \"spawns\": {}, \"back\": {}},"
            + " \"homes\": {\"maxHomes\": 1}, \"tpa\": {\"timeoutSeconds\": 1}}";

    /**
     * JUnit makes a new empty directory for each test, so config.json, warps.json and player files
     * written by one test never reach another.
     */
    @TempDir
    Path dir;

    @Test
    void gateChecksDisabledOpOnlyCooldownCostAndWarmup() throws Exception {
        // Bob starts with 10 Coins and /home costs 6, which leaves him 4. The later warp, which
        // costs 50, is therefore refused for money. The 60-second home cooldown blocks a second
        // /home, and the 1-second warp warmup leaves time for a move to cancel it.
        String cfg = "{\"economy\": {\"startingBalance\": 10}, \"commands\": {"
                + "\"home\": {\"cooldownSeconds\": 60, \"cost\": 6}, \"warps\": {\"warmupSeconds\": 1, \"cost\": 50}}}";
        try (StandIn s = new StandIn(dir, cfg)) {
            // Alice is an operator and creates the warp hub; Bob is not an operator and sets his
            // only home where he joined.
            s.run("join Alice", "op Alice", "Alice: /setwarp hub", "join Bob", "Bob: /sethome");
            s.run("Bob: /home").saw("[Bob] [GE] Charged 6 Coins.");
            s.await("[Bob] teleported to default", 2);
            s.run("Bob: /home").saw("[Bob] [GE] You must wait 60s");
            s.run("Bob: /warps hub").saw("[Bob] [GE] Teleporting in 1s");
            // The move lands inside the 1-second warmup, so the warp is cancelled instead of
            // carried out; the message is awaited for up to 3 seconds.
            s.run("move Bob 5 64 5").await("[Bob] [GE] Teleport cancelled - you moved!", 3);
            // With 4 Coins left against a cost of 50 the warp is refused; the message is awaited
            // rather than checked at once.
            s.run("Bob: /warps hub").await("[Bob] [GE] You need 50 Coins for this.", 3);
            s.run("Bob: /setwarp mine").saw("[Bob] [GE] You don't have permission");
            // The test relies on config.json holding advancedPermissions and an afk block,
            // although cfg sets neither. The capture group matches the afk block's opening
            // together with its "enabled" key, so only AFK's flag flips, not another "enabled"
            // elsewhere, and $1 keeps that prefix.
            String edited = Files.readString(dir.resolve("config.json"))
                    .replace("\"advancedPermissions\": false", "\"advancedPermissions\": true")
                    .replaceFirst("(\"afk\": \\{\\s*\"enabled\": )true", "$1false");
            Files.writeString(dir.resolve("config.json"), edited);
            // After the reload, advancedPermissions is on, so the single node granted to Bob is
            // enough for /setwarp although he is not an operator.
            s.run("Alice: /ges reload", "perm Bob glymeraessentials.command.setwarp", "Bob: /setwarp mine")
                    .saw("[Bob] [GE] Warp 'mine' created");
            s.run("Bob: /afk").saw("[Bob] [GE] This command is disabled.");
        }
    }

    @Test
    void homesSetListTeleportDeleteWithLimit() throws Exception {
        // NO_WARMUP allows one home, so a second name is refused while base exists.
        try (StandIn s = new StandIn(dir, NO_WARMUP)) {
            // The name with "!" is rejected before any home is stored.
            s.run("join Bob", "Bob: /sethome bad!name").saw("Invalid home name");
            s.run("Bob: /sethome base").saw("Home 'base' set at 0, 64, 0.");
            s.run("Bob: /sethome other").saw("You reached your home limit of 1.");
            s.run("Bob: /homes").saw("- base (default: 0, 64, 0)");
            s.run("move Bob 30 64 30", "Bob: /home").saw("[Bob] teleported to default (0.5, 64, 0.5)");
            s.saw("Teleported to home 'base'.");
            s.run("Bob: /delhome base").saw("Home 'base' deleted.");
            s.run("Bob: /home").saw("You have no homes yet.");
        }
    }

    @Test
    void warpsWithOperatorOnlyWarps() throws Exception {
        // A warps.json entry without a position exists before startup. Bob's list at the next step
        // shows one warp, so neither this entry nor the operator-only vault is offered to him.
        Files.writeString(dir.resolve("warps.json"), "{\"nowhere\": {\"creator\": \"x\"}}");
        try (StandIn s = new StandIn(dir, NO_WARMUP)) {
            s.run("join Alice", "op Alice", "move Alice 10 64 10", "Alice: /setwarp shop");
            s.saw("Warp 'shop' created at 10, 64, 10.");
            // The trailing word op makes vault restricted to operators.
            s.run("Alice: /setwarp vault op", "join Bob", "Bob: /warps").saw("Available warps (1):");
            s.saw("- shop (default: 10, 64, 10)");
            s.run("Bob: /warps vault").saw("This warp is restricted to operators.");
            s.run("Bob: /warpinfo shop").saw("Warp 'shop': default (10, 64, 10), created by Alice");
            s.run("Bob: /warps shop").saw("[Bob] teleported to default (10, 64, 10)");
            s.run("Alice: /delwarp shop", "Bob: /warps shop").saw("Warp 'shop' not found.");
        }
    }

    @Test
    void spawnsAndFirstJoinSpawn() throws Exception {
        try (StandIn s = new StandIn(dir, NO_WARMUP)) {
            s.run("join Alice", "op Alice", "move Alice 5 64 5", "Alice: /setspawn").saw("Spawn of world 'default' set");
            // A fifth word on move puts Alice in world lobby, so the server spawn is stored there.
            s.run("move Alice 1 64 1 lobby", "Alice: /setserverspawn").saw("Server spawn set in world 'lobby'");
            s.run("Alice: /spawns list").saw("- lobby (1, 64, 1) [server]");
            s.run("Alice: /spawns default").saw("[Alice] teleported to default (5, 64, 5)");
            // With default's spawn deleted, a bare /spawns takes Alice to the server spawn in
            // lobby.
            s.run("Alice: /delspawn default", "Alice: /spawns").saw("[Alice] teleported to lobby (1, 64, 1)");
            s.run("move Alice 7 64 7 default", "Alice: /setfirstjoinspawn").saw("First-join spawn set at 7, 64, 7.");
            // Carl joins for the first time and is sent to the first-join spawn; this is awaited
            // for up to 4 seconds.
            s.run("join Carl").await("[Carl] teleported to default (7, 64, 7)", 4);
            s.run("Alice: /delfirstjoinspawn").saw("First-join spawn deleted.");
        }
    }

    @Test
    void teleportRequestsAcceptDenyTimeoutAndQuit() throws Exception {
        try (StandIn s = new StandIn(dir, NO_WARMUP)) {
            s.run("join Alice", "join Bob", "move Alice 20 64 20", "Bob: /tpa Alice").saw("[Alice] [GE] Bob wants to teleport to you.");
            s.run("Alice: /tpaccept").saw("[Bob] teleported to default (20, 64, 20)");
            s.run("Bob: /tpahere Alice", "Alice: /tpdeny").saw("[Bob] [GE] Alice denied your teleport request.");
            s.run("Bob: /tpa Alice");
            // NO_WARMUP sets a 1-second request timeout; 1500 ms is past it, so the accept finds
            // nothing.
            StandIn.sleep(1500);
            s.run("Alice: /tpaccept").saw("[Alice] [GE] You have no pending teleport request.");
            // Bob quits while his request is pending, and Alice's accept then finds none.
            s.run("Bob: /tpa Alice", "quit Bob", "Alice: /tpaccept").saw("You have no pending teleport request.");
        }
    }

    @Test
    void adminTeleports() throws Exception {
        try (StandIn s = new StandIn(dir, NO_WARMUP)) {
            s.run("join Alice", "op Alice", "join Bob", "join Carl", "move Alice 3 64 3", "Alice: /tphere Bob");
            s.saw("[Bob] teleported to default (3, 64, 3)");
            // Two players move, Bob and Carl; Alice herself is not counted.
            s.run("move Alice 4 64 4", "Alice: /tpall").saw("Teleported 2 players to you.");
            s.saw("[Carl] teleported to default (4, 64, 4)");
            // The teleport goes to block centres: x 10 becomes 10.5 and z -5 becomes -4.5, while y
            // 70 stays. The confirmation repeats the integers that were typed.
            s.run("Alice: /tppos 10 70 -5").saw("[Alice] teleported to default (10.5, 70, -4.5)");
            s.saw("Teleported to 10, 70, -5.");
            s.run("Alice: /tppos x 1 2").saw("'x' is not a valid integer");
            // /tpto follows Bob into another world, lobby.
            s.run("move Bob 9 64 9 lobby", "Alice: /tpto Bob").saw("[Alice] teleported to lobby (9, 64, 9)");
            s.run("Bob: /tphere Alice").saw("[Bob] [GE] You don't have permission");
        }
    }

    @Test
    void backReturnsToThePlaceBeforeTheTeleport() throws Exception {
        try (StandIn s = new StandIn(dir, NO_WARMUP)) {
            s.run("join Alice", "Alice: /back").saw("There is no location to go back to.");
            // The /tppos records 12, 64, 12 as the back location, and /back returns there exactly,
            // with no half-block added.
            s.run("op Alice", "move Alice 12 64 12", "Alice: /tppos 50 64 50", "Alice: /back");
            s.saw("[Alice] teleported to default (12, 64, 12)");
            s.saw("Returned to your previous location.");
        }
    }
}
