/*
 * Checks the clickable pages: perks, chat colours, /invsee and the balance HUD. Pages are printed
 * as element and button lines, and "click Name <selector>" presses one; status changes appear
 * shortly after the click, so tests use await for them.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Perks and chat colour pages, /invsee, balance HUD. */
class PagesTest {
    /**
     * Every perk is turned on, with only the red chat colour given its own price of 30 coins.
     */
    static final String PAID = "{\"economy\": {\"startingBalance\": 100}, \"paidFeatures\": {"
            + "\"fly\": {\"enabled\": true}, \"speed\": {\"enabled\": true}, \"heal\": {\"enabled\": true},"
            + " \"repair\": {\"enabled\": true}, \"chatColor\": {\"enabled\": true, \"costPerColor\": {\"red\": 30}}}}";

    @TempDir
    Path dir;

    @Test
    void perksPageButtonsAndChatColourPage() throws Exception {
        try (StandIn s = new StandIn(dir, PAID)) {
            // The perks grid is in the order fly, speed, heal, repair and chat colour at 0–4, and
            // the money-display corner at 5 for operators.
            s.run("join Bob", "Bob: /perks").saw("[Bob]   #PerksGrid[0] #PriceLabel: 10 Coins per minute of flying");
            s.saw("[Bob]   button #PerksGrid[4] #ActionBtnSlot[0]: Choose color");
            s.run("click Bob #PerksGrid[0] #ActionBtnSlot[0]").saw("[Bob] packet MovementSettings fly=Allowed");
            // The page is redrawn shortly after the click with flight shown as active.
            s.await("[Bob]   #PerksGrid[0] #StatusLabel: ACTIVE", 2);
            s.run("click Bob #PerksGrid[1] #ActionBtnSlot[0]").saw("Speed boost (x2.0) enabled - 10 Coins per minute.");
            s.await("[Bob]   button #PerksGrid[1] #ActionBtnSlot[0]: Disable", 2);
            // 50 missing health is charged 50 coins.
            s.run("damage Bob 50", "click Bob #PerksGrid[2] #ActionBtnSlot[0]").saw("Healed! Charged 50 Coins");
            s.run("click Bob #PerksGrid[3] #ActionBtnSlot[0]").saw("Hold a repairable item in your hand.");
            s.run("click Bob #PerksGrid[4] #ActionBtnSlot[0]").saw("[Bob] page ChatColorPage opened");
            s.saw("[Bob]   button #ColorGrid[1] #BtnSlot[0]: Red - 30 Coins");
            s.run("click Bob #ColorGrid[1] #BtnSlot[0]").saw("Chat color Red activated");
            s.saw("[Bob] [GE] Charged 30 Coins.");
            // After paying, the page shows the red button marked as active.
            s.await("[Bob]   button #ColorGrid[1] #BtnSlot[0]: Red - 30 Coins  (active)", 2);
            s.run("quit Bob");
            Path file = dir.resolve("playerdata/" + StandInServer.uuidOf("Bob") + ".json");
            // The chosen colour is saved in Bob's player file when he quits.
            assertTrue(Files.readString(file).contains("\"chatColor\": \"red\""));
            s.run("join Bob", "Bob: /perks", "click Bob #PerksGrid[4] #ActionBtnSlot[0]", "click Bob #ColorGrid[0] #BtnSlot[0]");
            // The first colour button resets the chat colour to standard.
            s.saw("Chat color reset to standard.");
            s.run("join Alice", "op Alice", "Alice: /perks", "click Alice #PerksGrid[5] #BLSlot[0]");
            s.await("[Alice]   #PerksGrid[5] #HudName: Money display corner (admin) - current: bottomleft", 2);
            // Moving the corner also moves Bob's HUD to the bottom-left position.
            s.saw("[Bob] hud gesBalanceHud shows 10 Coins at Left: 10, Bottom: 55");
        }
    }

    @Test
    void invseeListsStacksAndLetsOperatorsTakeOne() throws Exception {
        try (StandIn s = new StandIn(dir, null)) {
            s.run("join Alice", "op Alice", "join Bob", "give Bob Sword", "give Bob Apple 4", "Bob: /invsee Alice");
            // Alice's inventory is empty, so Bob's view of it shows the empty note.
            s.saw("[Bob]   This inventory is empty.");
            s.run("Alice: /invsee Bob").saw("[Alice]   #InvGrid[1] #ItemLabel: 4x Apple");
            // Taking the apples moves the whole stack to Alice, and the page reopens afterwards.
            s.run("click Alice #InvGrid[1] #TakeBtnSlot[0]").saw("[Alice] [GE] Took 4x Apple from Bob.");
            s.await("[Alice] page InvseePage opened", 2);
            s.run("inv Alice").saw("hotbar0=4x Apple");
            // /invsee refuses a player who is in another world.
            s.run("move Bob 0 64 0 lobby", "Alice: /invsee Bob").saw("That player is in another world.");
        }
    }

    @Test
    void balanceHudShowsFollowsChangesAndCanBeOff() throws Exception {
        try (StandIn s = new StandIn(dir, "{\"economy\": {\"balanceHudCorner\": \"topleft\"}}")) {
            // The HUD appears shortly after joining, in the top-left corner set in the config.
            s.run("join Alice", "op Alice").await("[Alice] hud gesBalanceHud shows 0 Coins at Left: 10, Top: 55", 4);
            // A balance change shows up on the HUD within a few seconds.
            s.run("Alice: /eco give Alice 25").await("[Alice] hud gesBalanceHud shows 25 Coins", 6);
        }
        try (StandIn s = new StandIn(dir, "{\"economy\": {\"balanceHud\": \"off\"}}")) {
            s.run("join Alice");
            // With the HUD off, no HUD line appears even after waiting.
            StandIn.sleep(3500);
            assertFalse(s.printed("hud gesBalanceHud"));
        }
    }
}
