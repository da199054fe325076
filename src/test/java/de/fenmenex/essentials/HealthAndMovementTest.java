/*
 * Checks paid healing and repair-free health commands, death messages, /back, and the paid fly and
 * speed perks. Prices come from each test's config, damage is dealt with "damage Name amount
 * [cause] [killer]", and the fly and speed state shows up as printed MovementSettings packets.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /heal and /suicide, death messages with /back to the place of death, fly and speed. */
class HealthAndMovementTest {
    @TempDir
    Path dir;

    @Test
    void healChargesForMissingHealthAndSuicideKillsWithCooldown() throws Exception {
        // A full heal costs 100 coins, and the heal price grows with the amount of health the
        // player is missing.
        String cfg = "{\"economy\": {\"startingBalance\": 100},"
                + " \"paidFeatures\": {\"heal\": {\"enabled\": true, \"costFullHeal\": 100}}}";
        try (StandIn s = new StandIn(dir, cfg)) {
            s.run("join Bob", "Bob: /heal").saw("You are already at full health.");
            // With these numbers, 15 missing health costs 15 coins.
            s.run("damage Bob 15", "Bob: /heal").saw("Healed! Charged 15 Coins");
            // Half a point of missing health is charged as 1 coin, not 0.
            s.run("damage Bob 0.5", "Bob: /heal").saw("Healed! Charged 1 Coins");
            s.run("Bob: /suicide").saw("[server] Bob died");
            s.saw("[Bob] Bob died.");
            s.saw("[Bob] [GE] You took your own life.");
            // A second /suicide right away is blocked by a 30-second cooldown.
            s.run("Bob: /suicide").saw("You must wait 30s before using this again.");
        }
    }

    @Test
    void deathMessagesByCauseAndKillerThenBackToTheDeathPlace() throws Exception {
        try (StandIn s = new StandIn(dir, "{\"commands\": {\"back\": {}}}")) {
            // Carl is moved to the "lobby" world, while Alice and Bob stay in "default".
            s.run("join Alice", "op Alice", "join Bob", "join Carl", "move Carl 0 64 0 lobby", "move Bob 9 64 9");
            s.run("damage Bob 120 Fall").saw("[Alice] Bob fell to their death.");
            // By default a death message reaches only players in the dying player's world, so Carl
            // in the lobby gets none.
            assertFalse(s.printed("[Carl] Bob fell"));
            // /back brings Bob from where he stands now to where he died at (9, 64, 9).
            s.run("move Bob 30 64 30", "Bob: /back").saw("[Bob] teleported to default (9, 64, 9)");
            // The saved config.json must already hold "broadcastToAllWorlds": false for this
            // replace to change anything, and the change only takes effect after the reload on the
            // next line.
            Files.writeString(dir.resolve("config.json"), Files.readString(dir.resolve("config.json"))
                    .replace("\"broadcastToAllWorlds\": false", "\"broadcastToAllWorlds\": true"));
            // Two hits of 60 kill Bob, with Alice named as the killer.
            s.run("Alice: /ges reload", "damage Bob 60 Physical Alice", "damage Bob 60 Physical Alice");
            s.saw("[Carl] Bob was slain by Alice.");
        }
    }

    @Test
    void flyAndSpeedToggleBillPerMinuteAndComeBackOnRejoin() throws Exception {
        String cfg = "{\"economy\": {\"startingBalance\": 15}, \"paidFeatures\": {"
                + "\"fly\": {\"enabled\": true, \"costPerMinute\": 10}, \"speed\": {\"enabled\": true, \"costPerMinute\": 10}}}";
        try (StandIn s = new StandIn(dir, cfg)) {
            // With 15 coins and 10 coins per minute for each perk, Bob can afford to turn them on
            // but not to keep both running for long.
            s.run("join Bob", "Bob: /fly").saw("[Bob] packet MovementSettings fly=Allowed baseSpeed=5.5");
            s.saw("Flight enabled - 10 Coins per minute of flying.");
            s.run("Bob: /fly").saw("[Bob] packet MovementSettings fly=Disabled");
            // Turning flight off also sends a SetMovementStates packet after the settings packet.
            s.saw("[Bob] packet SetMovementStates");
            // The speed boost doubles the base speed from 5.5 to 11.0.
            s.run("Bob: /speed").saw("[Bob] packet MovementSettings fly=Disabled baseSpeed=11.0");
            s.run("Bob: /fly", "airborne Bob on", "join Carl", "Carl: /fly");
            // Bob is airborne with both perks on, so the per-minute billing turns speed off within
            // about a minute, and flight soon after.
            s.await("[Bob] [GE] Speed boost disabled - you can't afford 10 Coins per minute.", 65);
            s.await("[Bob] [GE] Flight disabled - you can't afford 10 Coins per minute.", 2);
            // Carl turned on flight but never left the ground, so none of his 15 coins were
            // charged.
            s.run("Carl: /wallet").saw("Your balance: 15 Coins");
            // Flight that was on when Carl quit is allowed again after he rejoins.
            s.run("quit Carl", "join Carl").await("[Carl] packet MovementSettings fly=Allowed", 4);
        }
    }
}
