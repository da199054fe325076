/*
 * Routes all balance reads and changes to one of three stores: the merchant plugin's static API, a
 * Vault economy provider, or the wallet field kept in PlayerData. resolve must run first; it fills
 * either the merchant method handles or the Vault ones. Every public method then checks merchant
 * first, then vaultEconomy, and otherwise uses the internal wallet, marking the player data dirty
 * after each change. Provider calls go through reflection and their failures are swallowed,
 * showing up as a zero balance or a refused withdrawal.
 */
package de.fenmenex.essentials;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.UUID;

/**
 * The essentials' economy backend. Delegates to FenmenexMerchant or a VaultUnlocked economy
 * provider (reflectively, so the essentials load without any economy present) when one is
 * available, and otherwise keeps an internal wallet on the player data.
 */
public class EconomyService {

    /**
     * Passed as the plugin-name argument of every Vault balance, withdraw and deposit call.
     */
    private static final String PLUGIN_NAME = "FenmenexEssentials";

    private final FenmenexEssentials plugin;
    // -- provider integrations, resolved reflectively in resolve() --
    private Object merchant;
    /**
     * Handles for the merchant's balance methods are looked up before the merchant instance is
     * stored, so a non-null merchant means all four were found.
     */
    private Method mGetBalance;
    private Method mAddBalance;
    private Method mRemoveBalance;
    private Method mSetBalance;
    /**
     * Set last in resolveVault, after every reflected method was looked up; a non-null value
     * selects the Vault path.
     */
    private Object vaultEconomy;                                 // net.milkbowl Economy etc., or null
    private Method vBalance;
    private Method vWithdraw;
    private Method vDeposit;
    private Method vHasAccount;
    private Method vCreateAccount;
    private Method vTransactionSuccess;

    public EconomyService(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves the {@code economy.backend} setting: "internal" always uses the internal wallet,
     * "auto" tries FenmenexMerchant, then VaultUnlocked, "merchant" / "vault" try only that one;
     * anything unresolved falls back to the internal wallet.
     */
    public void resolve() {
        String mode = plugin.config().economy.backend;
        // A missing setting behaves like "auto". A value matching none of the modes, such as
        // "foo", skips both lookups and logs that 'foo' is not available.
        if (mode == null) mode = "auto";
        mode = mode.toLowerCase();
        if (mode.equals("internal")) return;
        if (mode.equals("auto") || mode.equals("merchant")) {
            if (resolveMerchant()) { plugin.log("Economy backend: FenmenexMerchant"); return; }
        }
        if (mode.equals("auto") || mode.equals("vault")) {
            if (resolveVault()) { plugin.log("Economy backend: VaultUnlocked (" + vaultProviderName() + ")"); return; }
        }
        plugin.log("Economy backend: internal wallet"
                + (mode.equals("auto") ? "" : " ('" + mode + "' not available)"));
    }

    private boolean resolveMerchant() {
        try {
            Class<?> mainClass = Class.forName("de.fenmenex.merchant.FenmenexMerchant");
            // get is static, hence the null target; a missing class or method throws and is caught
            // below, leaving the service on the internal wallet.
            Object instance = mainClass.getMethod("get").invoke(null);
            if (instance == null) return false;
            mGetBalance = mainClass.getMethod("getBalance", UUID.class);
            mAddBalance = mainClass.getMethod("addBalance", UUID.class, long.class);
            mRemoveBalance = mainClass.getMethod("removeBalance", UUID.class, long.class);
            mSetBalance = mainClass.getMethod("setBalance", UUID.class, long.class);
            merchant = instance;
            return true;
        } catch (Throwable ignored) {
            // merchant not present
        }
        return false;
    }

    private boolean resolveVault() {
        try {
            // The provider object comes from a static economyObj() call; a null result means no
            // economy is registered.
            Object api = Class.forName("net.cfh.vault.VaultUnlocked").getMethod("economyObj").invoke(null);
            if (api == null) return false;
            Class<?> econClass = Class.forName("net.milkbowl.vault2.economy.Economy");
            vBalance = econClass.getMethod("balance", String.class, UUID.class);
            vWithdraw = econClass.getMethod("withdraw", String.class, UUID.class, BigDecimal.class);
            vDeposit = econClass.getMethod("deposit", String.class, UUID.class, BigDecimal.class);
            vHasAccount = econClass.getMethod("hasAccount", UUID.class);
            vCreateAccount = econClass.getMethod("createAccount", UUID.class, String.class);
            vTransactionSuccess = Class.forName("net.milkbowl.vault2.economy.EconomyResponse")
                    .getMethod("transactionSuccess");
            vaultEconomy = api;
            return true;
        } catch (Throwable ignored) {
            // no vault provider
        }
        return false;
    }

    private String vaultProviderName() {
        try {
            return (String) vaultEconomy.getClass().getMethod("getName").invoke(vaultEconomy);
        } catch (Throwable ignored) {
            return "unknown provider";
        }
    }

    private void vaultEnsureAccount(UUID uuid) {
        try {
            // Creates an account on first use, named after the stored player name, or the UUID
            // string when no name is known.
            if (!(boolean) vHasAccount.invoke(vaultEconomy, uuid)) {
                String known = plugin.players().knownName(uuid);
                vCreateAccount.invoke(vaultEconomy, uuid, known != null ? known : uuid.toString());
            }
        } catch (Throwable ignored) {
            // balance calls below will report failures / zero
        }
    }

    public boolean isMerchantBacked() { return merchant != null; }

    public boolean isExternal() { return merchant != null || vaultEconomy != null; }

    public String currency() { return plugin.config().economy.currencyName; }

    public long getBalance(UUID uuid) {
        if (merchant != null) {
            try {
                return (long) mGetBalance.invoke(merchant, uuid);
            } catch (Throwable t) {
                return 0;
            }
        }
        if (vaultEconomy != null) {
            try {
                vaultEnsureAccount(uuid);
                // The provider's BigDecimal balance is cut to a long by longValue, so 12.75 reads
                // as 12; any provider failure reads as 0.
                return ((BigDecimal) vBalance.invoke(vaultEconomy, PLUGIN_NAME, uuid)).longValue();
            } catch (Throwable t) {
                return 0;
            }
        }
        return plugin.players().get(uuid).wallet;
    }

    /** @return false when the balance is insufficient (or a provider call failed). */
    public boolean withdraw(UUID uuid, long amount) {
        // Zero or negative amounts count as a successful no-op, so callers never see a refusal for
        // them.
        if (amount <= 0) return true;
        if (merchant != null) {
            try {
                return (boolean) mRemoveBalance.invoke(merchant, uuid, amount);
            } catch (Throwable t) {
                return false;
            }
        }
        if (vaultEconomy != null) {
            try {
                vaultEnsureAccount(uuid);
                // The balance is checked up front, and the provider's own transactionSuccess flag
                // decides the result afterwards.
                if (getBalance(uuid) < amount) return false;
                Object response = vWithdraw.invoke(vaultEconomy, PLUGIN_NAME, uuid, BigDecimal.valueOf(amount));
                return (boolean) vTransactionSuccess.invoke(response);
            } catch (Throwable t) {
                return false;
            }
        }
        PlayerData data = plugin.players().get(uuid);
        // The internal wallet never goes below zero: with a wallet of 20, a withdrawal of 25 is
        // refused and nothing changes.
        if (data.wallet < amount) return false;
        data.wallet -= amount;
        plugin.players().markDirty(uuid);
        return true;
    }

    public void deposit(UUID uuid, long amount) {
        // Zero or negative amounts are ignored; provider failures are swallowed, so callers cannot
        // tell whether the deposit arrived.
        if (amount <= 0) return;
        if (merchant != null) {
            try {
                mAddBalance.invoke(merchant, uuid, amount);
            } catch (Throwable ignored) {
                // best effort
            }
            return;
        }
        if (vaultEconomy != null) {
            try {
                vaultEnsureAccount(uuid);
                vDeposit.invoke(vaultEconomy, PLUGIN_NAME, uuid, BigDecimal.valueOf(amount));
            } catch (Throwable ignored) {
                // best effort
            }
            return;
        }
        plugin.players().get(uuid).wallet += amount;
        plugin.players().markDirty(uuid);
    }

    /** Grants the configured starting balance to an empty wallet; internal wallet only. */
    public void applyStartingBalance(UUID uuid) {
        long start = plugin.config().economy.startingBalance;
        // External backends keep their own balances, so only the internal wallet is touched, and
        // only when it holds exactly 0.
        if (isExternal() || start <= 0) return;
        PlayerData data = plugin.players().get(uuid);
        if (data.wallet == 0) {
            data.wallet = start;
            plugin.players().markDirty(uuid);
        }
    }

    public void set(UUID uuid, long amount) {
        // Negative targets become 0 on every backend.
        long target = Math.max(0, amount);
        if (merchant != null) {
            try {
                mSetBalance.invoke(merchant, uuid, target);
            } catch (Throwable ignored) {
                // best effort
            }
            return;
        }
        if (vaultEconomy != null) {
            // The Vault path has no set method here, so it moves the difference: with a current
            // balance of 100, target 40 withdraws 60, target 150 deposits 50, and an equal target
            // does nothing.
            long current = getBalance(uuid);
            if (target > current) deposit(uuid, target - current);
            else if (target < current) withdraw(uuid, current - target);
            return;
        }
        plugin.players().get(uuid).wallet = target;
        plugin.players().markDirty(uuid);
    }
}
