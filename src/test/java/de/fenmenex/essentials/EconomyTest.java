/*
 * Checks the balance commands with the built-in wallet and with the two outside backends, which
 * StandIn turns on through its "merchant" and "vault" options. Each test reads balances back
 * through /wallet, /eco check or /baltop after paying, giving or taking.
 */
package de.fenmenex.essentials;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Internal wallet, economy through the merchant or VaultUnlocked plugin. */
class EconomyTest {
    @TempDir
    Path dir;

    @Test
    void internalWalletPayBaltopAndEco() throws Exception {
        // Every new player starts with 100 coins from this config.
        try (StandIn s = new StandIn(dir, "{\"economy\": {\"startingBalance\": 100}}")) {
            // Looking at another player's wallet needs a permission Bob does not have.
            s.run("join Alice", "op Alice", "join Bob", "join Carl", "Bob: /wallet Carl").saw("[Bob] [GE] You don't have permission");
            s.run("Bob: /wallet").saw("[Bob] [GE] Your balance: 100 Coins");
            s.run("Bob: /pay Carl 30").saw("You sent 30 Coins to Carl.");
            s.saw("[Carl] [GE] You received 30 Coins from Bob.");
            // After paying 30, Bob has only 70 left, so 500 is refused, and on the next line an
            // amount of 0 counts as invalid.
            s.run("Bob: /pay Carl 500").saw("You need 500 Coins for this.");
            s.run("Bob: /pay Carl 0").saw("Invalid amount.");
            // Worked trace: 100 − 30 paid to Carl + 5 given = 75.
            s.run("Alice: /eco give Bob 5").saw("Balance of Bob is now 75 Coins.");
            // Taking 500 from 75 leaves 0, not a negative balance.
            s.run("Alice: /eco take Bob 500").saw("Balance of Bob is now 0 Coins.");
            s.run("Alice: /eco set Alice 7").saw("Balance of Alice is now 7 Coins.");
            // Carl started with 100 and got Bob's 30, so the check shows 130.
            s.run("Alice: /eco check Carl").saw("Balance of Carl: 130 Coins");
            s.run("Alice: /wallet Carl").saw("Balance of Carl: 130 Coins");
            // /baltop still counts players who have quit, ranked by balance: Carl 130, then Alice
            // 7, then Bob at 0.
            s.run("quit Carl", "quit Bob", "Alice: /baltop").saw("#1 Carl: 130 Coins");
            s.saw("#2 Alice: 7 Coins");
        }
    }

    @Test
    void merchantBackendKeepsTheBalancesAndHidesPay() throws Exception {
        // With the merchant backend, the starting balance from the config does not apply, so Bob
        // starts at 0.
        try (StandIn s = new StandIn(dir, "{\"economy\": {\"startingBalance\": 100}}", "merchant")) {
            s.saw("[log] [FenmenexEssentials] Economy backend: FenmenexMerchant");
            s.run("join Alice", "op Alice", "join Bob", "Bob: /wallet").saw("[Bob] [GE] Your balance: 0 Coins");
            // /pay is not registered while this backend holds the balances.
            s.run("Bob: /pay Alice 1").saw("Unknown command: /pay");
            s.run("Alice: /eco give Bob 40", "quit Bob", "Alice: /baltop").saw("#1 Bob: 40 Coins");
            // The balance stored by the merchant plugin must be exactly 40, the same as /baltop
            // showed.
            assertFalse(de.fenmenex.merchant.FenmenexMerchant.get().getBalance(standin.StandInServer.uuidOf("Bob")) != 40);
            StandIn.sleep(3500);
            // After waiting more than three seconds, no balance HUD line may have been printed
            // with this backend.
            assertFalse(s.printed("hud gesBalanceHud"));
        }
    }

    @Test
    void vaultBackendPaysThroughTheProvider() throws Exception {
        try (StandIn s = new StandIn(dir, "{\"economy\": {\"backend\": \"vault\"}}", "vault")) {
            s.saw("Economy backend: VaultUnlocked (MemoryEconomy)");
            // The vault provider creates Bob's account the first time his balance is read.
            s.run("join Alice", "op Alice", "join Bob", "Bob: /wallet").saw("[vault] account created for Bob");
            s.run("Alice: /eco give Bob 50", "Bob: /pay Alice 20").saw("[Alice] [GE] You received 20 Coins from Bob.");
            s.run("Bob: /pay Alice 31").saw("You need 31 Coins for this.");
            // Worked trace: 50 given − 20 paid = 30, so paying 31 on the line before was refused.
            s.run("Bob: /wallet").saw("Your balance: 30 Coins");
        }
    }
}
