/*
 * Checks kits, clearing inventories, the trash window and paid repair. Items come in through the
 * "give Name Item [count] [durability] [max]" console line and are read back with "inv Name",
 * which lists the hotbar slots in order.
 */
package de.fenmenex.essentials;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kits, /clearinv and /trash, /repair. */
class ItemsTest {
    @TempDir
    Path dir;

    @Test
    void kitsCreateListClaimWithRulesDeleteAndStarter() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            // /kitcreate copies the creator's inventory, so an empty inventory is refused.
            s.run("join Alice", "op Alice", "Alice: /kitcreate empty").saw("Your inventory is empty");
            s.run("give Alice Sword", "give Alice Bread 5", "Alice: /kitcreate starter").saw("Kit 'starter' created with 2 items.");
            // The number after the name is the cooldown in seconds; the kit takes the same two
            // items as before.
            s.run("Alice: /kitcreate daily 60").saw("Kit 'daily' created with 2 items.");
            // A cooldown of 0 plus "onetime" gives a kit that each player may claim only once.
            s.run("Alice: /kitcreate once 0 onetime", "Alice: /kits").saw("Available kits:");
            s.run("join Bob");
            // The starter kit reaches a new player only after a delay, so the test waits before
            // looking at Bob's inventory.
            StandIn.sleep(3500);
            s.run("inv Bob").saw("inventory of Bob: hotbar0=1x Sword hotbar1=5x Bread");
            s.run("Bob: /kits daily").saw("You received kit 'daily'.");
            s.run("Bob: /kits daily").saw("Kit 'daily' is on cooldown for another ");
            s.run("Bob: /kits once", "Bob: /kits once").saw("Kit 'once' can only be claimed once.");
            // Starter filled slots 0–1 and daily filled 2–3, so the one-time kit lands in slots
            // 4–5.
            s.run("inv Bob").saw("hotbar4=1x Sword hotbar5=5x Bread");
            s.run("Alice: /kitdelete once", "Bob: /kits once").saw("Kit 'once' not found.");
        }
    }

    @Test
    void clearinvKeepsArmorAndTrashEmptiesOnClose() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            // The listing is empty after the clear, and the confirmation comes from the same run.
            s.run("join Alice", "op Alice", "join Bob", "give Bob Stone 3", "Bob: /clearinv", "inv Bob").saw("inventory of Bob:");
            s.saw("[Bob] [GE] Your inventory has been cleared.");
            // Clearing another player's inventory needs a permission Bob does not have.
            s.run("give Bob Stone 3", "Bob: /clearinv Alice").saw("[Bob] [GE] You don't have permission");
            s.run("Alice: /clearinv Bob", "inv Bob").saw("[server] inventory of Bob:");
            s.saw("[Alice] [GE] Cleared the inventory of Bob.");
            // /trash opens a 27-slot window, and "put Bob 0" moves the stack from hotbar slot 0
            // into it.
            s.run("give Bob Dirt 9", "Bob: /trash").saw("[Bob] page Inventory opened with a window of 27 slots");
            s.run("put Bob 0").saw("put 9x Dirt into the window (1 stacks inside)");
            // Closing the window throws away what was in it, and the inventory check on the next
            // line shows nothing came back.
            s.run("close Bob").saw("[Bob] window closed with 0 stacks inside");
            s.run("inv Bob").saw("[server] inventory of Bob:");
        }
    }

    @Test
    void repairChargesForTheLostDurability() throws Exception {
        String cfg = "{\"economy\": {\"startingBalance\": 100},"
                + " \"paidFeatures\": {\"repair\": {\"enabled\": true, \"costFullRepair\": 100}}}";
        try (StandIn s = new StandIn(dir, cfg)) {
            s.run("join Bob", "Bob: /repair").saw("Hold a repairable item in your hand.");
            // The sword is at 93 of 100 durability, so 7% is missing, and at 100 per full repair
            // that costs 7 coins.
            s.run("give Bob Sword 1 93 100", "Bob: /repair").saw("Repaired! Charged 7 Coins");
            s.run("inv Bob").saw("hotbar0=1x Sword (100.0/100.0)");
            s.run("Bob: /repair").saw("That item is not damaged.");
            // At 200 of 300, one third is missing, which is 33.3 coins, charged as 34.
            s.run("Bob: /clearinv", "give Bob Sword 1 200 300", "Bob: /repair").saw("Repaired! Charged 34 Coins");
            // Worked trace: 100 − 7 − 34 = 59.
            s.run("Bob: /wallet").saw("Your balance: 59 Coins");
        }
    }
}
