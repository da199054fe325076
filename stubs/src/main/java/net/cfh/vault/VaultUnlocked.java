// Stand-in of the VaultUnlocked plugin (not the real plugin): an in-memory economy provider.
package net.cfh.vault;

import com.hypixel.hytale.server.core.HytaleServer;

import net.milkbowl.vault2.economy.Economy;
import net.milkbowl.vault2.economy.EconomyResponse;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Present only when the stand-in server is started with --vault; economyObj() is null otherwise. */
public final class VaultUnlocked {
    private static volatile Economy economy;

    private VaultUnlocked() {}

    public static Economy economyObj() { return economy; }

    public static void setLoaded(boolean loaded) { economy = loaded ? new MemoryEconomy() : null; }

    /** Accounts must be created before use; a withdrawal above the balance fails. */
    public static final class MemoryEconomy implements Economy {
        private final Map<UUID, BigDecimal> accounts = new ConcurrentHashMap<>();

        @Override
        public String getName() { return "MemoryEconomy"; }

        @Override
        public boolean hasAccount(UUID uuid) { return accounts.containsKey(uuid); }

        @Override
        public boolean createAccount(UUID uuid, String name) {
            HytaleServer.print("[vault] account created for " + name);
            return accounts.putIfAbsent(uuid, BigDecimal.ZERO) == null;
        }

        @Override
        public BigDecimal balance(String pluginName, UUID uuid) { return accounts.getOrDefault(uuid, BigDecimal.ZERO); }

        @Override
        public synchronized EconomyResponse withdraw(String pluginName, UUID uuid, BigDecimal amount) {
            BigDecimal balance = accounts.get(uuid);
            // A refused withdrawal carries only the false flag here, while the Vault API's
            // EconomyResponse also reports the amount, the resulting balance, a response type and
            // an error message.
            if (balance == null || balance.compareTo(amount) < 0) return new EconomyResponse(false);
            accounts.put(uuid, balance.subtract(amount));
            return new EconomyResponse(true);
        }

        @Override
        public synchronized EconomyResponse deposit(String pluginName, UUID uuid, BigDecimal amount) {
            if (!accounts.containsKey(uuid)) return new EconomyResponse(false);
            accounts.put(uuid, accounts.get(uuid).add(amount));
            return new EconomyResponse(true);
        }
    }
}
