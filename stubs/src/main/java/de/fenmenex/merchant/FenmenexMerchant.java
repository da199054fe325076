// Stand-in of the merchant economy plugin (not the real plugin): only what EconomyService calls, balances in memory.
package de.fenmenex.merchant;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Present only when the stand-in server is started with --merchant; get() is null otherwise. */
public class FenmenexMerchant {
    private static volatile FenmenexMerchant instance;

    private final Map<UUID, Long> balances = new ConcurrentHashMap<>();

    public static FenmenexMerchant get() { return instance; }

    public static void setLoaded(boolean loaded) { instance = loaded ? new FenmenexMerchant() : null; }

    public long getBalance(UUID uuid) { return balances.getOrDefault(uuid, 0L); }

    public void addBalance(UUID uuid, long amount) { balances.merge(uuid, amount, Long::sum); }

    /** Refuses (false) when the balance is too low. */
    public synchronized boolean removeBalance(UUID uuid, long amount) {
        if (getBalance(uuid) < amount) return false;
        balances.put(uuid, getBalance(uuid) - amount);
        return true;
    }

    public void setBalance(UUID uuid, long amount) { balances.put(uuid, amount); }
}
