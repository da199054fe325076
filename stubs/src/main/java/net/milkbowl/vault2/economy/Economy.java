// Stand-in of the VaultUnlocked economy API (not the real plugin): only what EconomyService calls.
package net.milkbowl.vault2.economy;

import java.math.BigDecimal;
import java.util.UUID;

/** An economy provider's accounts. */
public interface Economy {
    String getName();

    boolean hasAccount(UUID uuid);

    boolean createAccount(UUID uuid, String name);

    BigDecimal balance(String pluginName, UUID uuid);

    EconomyResponse withdraw(String pluginName, UUID uuid, BigDecimal amount);

    EconomyResponse deposit(String pluginName, UUID uuid, BigDecimal amount);
}
