/*
 * Checks /top, /bottom, /jump and /near against fixed terrain. Positions are compared as printed,
 * and a landing spot sits 0.1 above the block it stands on. The config makes top and bottom
 * operator-only, and the last test passes no config.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Surface travel over the stand-in's terrain: rock below y 64 with a cave from y 20 to 23. */
class TravelTest {
    static final String NO_WARMUP = "{\"commands\": {\"top\": {\"opOnly\": true}, \"bottom\": {\"opOnly\": true}}}";

    @TempDir
    Path dir;

    @Test
    void topLeavesTheCaveForTheSurface() throws Exception {
        try (StandIn s = new StandIn(dir, NO_WARMUP)) {
            // Alice is not an operator yet, so the opOnly setting refuses /top.
            s.run("join Alice", "Alice: /top").saw("[Alice] [GE] You don't have permission");
            // From y 21 inside the cave, /top keeps x and z and lands 0.1 above the rock surface
            // at 64.
            s.run("op Alice", "move Alice 40.5 21 -7.5", "Alice: /top").saw("[Alice] teleported to default (40.5, 64.1, -7.5)");
            s.saw("Teleported to the surface.");
        }
    }

    @Test
    void bottomFindsTheCaveFloor() throws Exception {
        try (StandIn s = new StandIn(dir, NO_WARMUP)) {
            // From y 70, /bottom stops on the cave floor at 20, printed as 20.1.
            s.run("join Alice", "op Alice", "move Alice 0.5 70 0.5", "Alice: /bottom").saw("[Alice] teleported to default (0.5, 20.1, 0.5)");
            // Starting at y 21, inside the cave, gives no spot below.
            s.run("move Alice 0.5 21 0.5", "Alice: /bottom").saw("No safe spot found below you.");
        }
    }

    @Test
    void jumpLandsOnTheBlockLookedAtAndNearListsPlayersInRange() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            // Facing yaw 45 finds a block and lands on it; yaw 0 at the next step finds none
            // within 120 blocks.
            s.run("join Alice", "op Alice", "look Alice 45 0", "Alice: /jump").saw("[Alice] teleported to default (0.5, 64.1, 2.5)");
            s.run("look Alice 0 0", "Alice: /jump").saw("No block in sight (max 120 blocks).");
            // Bob is 5 blocks off in x and 2 in z from Alice at (0.5, 64.1, 2.5), about 5.4 away.
            // Carl is about 111 blocks away. Dan is straight above Alice, about 136 higher.
            s.run("join Bob", "move Bob 5.5 64 0.5", "join Carl", "move Carl 80 64 80", "join Dan", "move Dan 0.5 200 2.5");
            s.run("Alice: /near").saw("- Bob (5 blocks)");
            // Dan differs from Alice only in height and is still left out, so height counts toward
            // the range.
            assertFalse(s.printed("Carl (") || s.printed("Dan ("));
        }
    }
}
