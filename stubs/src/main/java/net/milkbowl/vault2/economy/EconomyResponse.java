// Stand-in of the VaultUnlocked economy API (not the real plugin): only what EconomyService calls.
package net.milkbowl.vault2.economy;

/** The outcome of a balance change. */
public record EconomyResponse(boolean transactionSuccess) {
}
