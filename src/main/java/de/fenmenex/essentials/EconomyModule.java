/*
 * Defines the player-facing economy commands and their admin counterparts, which read and change
 * balances only through the plugin's EconomyService, so they work on whichever backend that
 * service resolved. register installs /wallet, /baltop and /eco in every case, and /pay only when
 * the backend is not the merchant one. The amount-less /eco usage and its amount-taking variant
 * both funnel into the static doEco helper. Each command runs behind the EssCommand enabled and
 * permission gate before its exec body.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Economy commands: /wallet, /pay, /baltop, plus /eco admin commands.
 * <p>
 * They all work against the backend chosen by {@link EconomyService} (config
 * {@code economy.backend}): FenmenexMerchant, a VaultUnlocked economy provider, or the
 * internal wallet on the player data.
 */
public class EconomyModule {

    private final FenmenexEssentials plugin;

    public EconomyModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Commands are registered under the names passed in. Whether /pay exists depends on the
     * backend, so the economy service must already be resolved here, otherwise /pay is always
     * registered.
     */
    public void register() {
        // Each lambda receives the name to register under, which the command keeps apart from its
        // fixed config key.
        plugin.registerCommand("wallet", name -> new WalletCommand(plugin, name));
        plugin.registerCommand("baltop", name -> new BaltopCommand(plugin, name));
        plugin.registerCommand("eco", name -> new EcoCommand(plugin, name));
        // /pay is left out when FenmenexMerchant provides the economy
        if (!plugin.economy().isMerchantBacked()) {
            plugin.registerCommand("pay", name -> new PayCommand(plugin, name));
        }
    }

    public static class WalletCommand extends EssCommand {

        public WalletCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "wallet", name, "Show your balance");
            // Adds the form that takes a player name, so /wallet alone shows the caller's own
            // balance and /wallet <player> is handled by WalletOtherCommand.
            addUsageVariant(new WalletOtherCommand(plugin));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store,
                            Ref<EntityStore> ref, PlayerRef pr, World world) {
            ctx.sendMessage(plugin.messages().msg("walletSelf",
                    "balance", String.valueOf(plugin.economy().getBalance(pr.getUuid())),
                    "currency", plugin.economy().currency()));
        }
    }

    public static class WalletOtherCommand extends EssCommand {

        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);

        public WalletOtherCommand(FenmenexEssentials plugin) {
            super(plugin, "wallet", "Show another player's balance (OP)");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store,
                            Ref<EntityStore> ref, PlayerRef pr, World world) {
            // Looking up someone else's balance needs operator status, checked here on top of the
            // generic command gate.
            if (!plugin.isOp(pr.getUuid())) { ctx.sendMessage(plugin.messages().msg("noPermission")); return; }
            String name = ctx.get(playerArg);
            // resolveAny returns null when the typed name cannot be turned into a UUID, and the
            // command then ends without a message of its own.
            UUID uuid = InfoModule.resolveAny(plugin, ctx, name);
            if (uuid == null) return;
            // The stored name is preferred for display so the output shows the recorded spelling;
            // the typed name is used when none is stored.
            String realName = plugin.players().knownName(uuid);
            ctx.sendMessage(plugin.messages().msg("walletOther",
                    "player", realName != null ? realName : name,
                    "balance", String.valueOf(plugin.economy().getBalance(uuid)),
                    "currency", plugin.economy().currency()));
        }
    }

    public static class PayCommand extends EssCommand {

        private final RequiredArg<String> playerArg = withRequiredArg("player", "Recipient", ArgTypes.STRING);
        private final RequiredArg<Integer> amountArg = withRequiredArg("amount", "Amount", ArgTypes.INTEGER);

        public PayCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "pay", name, "Send money to another player");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store,
                            Ref<EntityStore> ref, PlayerRef pr, World world) {
            String name = ctx.get(playerArg);
            // The integer argument is widened to long to match the economy API.
            long amount = ctx.get(amountArg);
            // The configured minimum is raised to at least 1. With minPayment 0 or negative, a
            // payment of 0 is still refused; with minPayment 10, a payment of 9 is refused.
            if (amount < Math.max(1, plugin.config().economy.minPayment)) {
                ctx.sendMessage(plugin.messages().msg("payInvalidAmount"));
                return;
            }
            UUID target = InfoModule.resolveAny(plugin, ctx, name);
            if (target == null) return; // resolveAny already messaged
            if (target.equals(pr.getUuid())) {
                ctx.sendMessage(plugin.messages().msg("paySelf"));
                return;
            }
            // Money is taken from the sender before anything is given, so a refused withdrawal
            // (too little money or a failing provider) leaves both balances untouched.
            if (!plugin.economy().withdraw(pr.getUuid(), amount)) {
                ctx.sendMessage(plugin.messages().msg("insufficientFunds",
                        "cost", String.valueOf(amount), "currency", plugin.economy().currency()));
                return;
            }
            plugin.economy().deposit(target, amount);
            String targetName = plugin.players().knownName(target);
            ctx.sendMessage(plugin.messages().msg("paySent",
                    "amount", String.valueOf(amount), "currency", plugin.economy().currency(),
                    "player", targetName != null ? targetName : name));
            // The recipient is notified only when online; an offline recipient still gets the
            // money.
            PlayerRef online = Universe.get().getPlayer(target);
            if (online != null) {
                online.sendMessage(plugin.messages().msg("payReceived",
                        "amount", String.valueOf(amount), "currency", plugin.economy().currency(),
                        "player", pr.getUsername()));
            }
        }
    }

    public static class BaltopCommand extends EssCommand {

        public BaltopCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "baltop", name, "Show the richest players");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store,
                            Ref<EntityStore> ref, PlayerRef pr, World world) {
            // Every stored player is checked, so the work grows with the number of player records,
            // and each one asks the backend for a balance.
            List<UUID> uuids = plugin.players().allStored();
            List<Object[]> rows = new ArrayList<>(); // [name, balance]
            for (UUID uuid : uuids) {
                long balance = plugin.economy().getBalance(uuid);
                // Players with a zero or negative balance are left out of the ranking; if that
                // leaves nobody, baltopEmpty is shown instead of a header.
                if (balance <= 0) continue;
                String name = plugin.players().knownName(uuid);
                // Each row holds the display name (falling back to the UUID string) and the
                // balance as a boxed Long, which the sort below casts back.
                rows.add(new Object[]{name != null ? name : uuid.toString(), balance});
            }
            if (rows.isEmpty()) {
                ctx.sendMessage(plugin.messages().msg("baltopEmpty"));
                return;
            }
            // Comparing b against a puts the highest balance first.
            rows.sort((a, b) -> Long.compare((long) b[1], (long) a[1]));
            ctx.sendMessage(plugin.messages().msg("baltopHeader"));
            // A configured size below 1 still shows one row, and fewer rows are shown when fewer
            // players qualify; for example, size 10 with 3 qualifying players prints ranks 1 to 3.
            int size = Math.max(1, plugin.config().economy.baltopSize);
            for (int i = 0; i < Math.min(size, rows.size()); i++) {
                ctx.sendMessage(plugin.messages().msg("baltopEntry",
                        "rank", String.valueOf(i + 1),
                        "player", (String) rows.get(i)[0],
                        "balance", String.valueOf(rows.get(i)[1]),
                        "currency", plugin.economy().currency()));
            }
        }
    }

    /** /eco &lt;action&gt; &lt;player&gt; -- the amount-less usage only makes sense for "check". */
    public static class EcoCommand extends EssCommand {

        private final RequiredArg<String> actionArg = withRequiredArg("action", "give/take/set/check", ArgTypes.STRING);
        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);

        public EcoCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "eco", name, "Economy admin: check <player>");
            addUsageVariant(new EcoAmountCommand(plugin));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store,
                            Ref<EntityStore> ref, PlayerRef pr, World world) {
            // This usage passes 0. Check works normally, give and take change nothing, and set
            // resets the balance to 0 before walletChanged reports it.
            doEco(plugin, ctx, ctx.get(actionArg).toLowerCase(), ctx.get(playerArg), 0);
        }
    }

    /** /eco &lt;give|take|set&gt; &lt;player&gt; &lt;amount&gt; */
    public static class EcoAmountCommand extends EssCommand {

        private final RequiredArg<String> actionArg = withRequiredArg("action", "give/take/set/check", ArgTypes.STRING);
        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        private final RequiredArg<Integer> amountArg = withRequiredArg("amount", "Amount", ArgTypes.INTEGER);

        public EcoAmountCommand(FenmenexEssentials plugin) {
            super(plugin, "eco", "Economy admin: give/take/set <player> <amount>");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store,
                            Ref<EntityStore> ref, PlayerRef pr, World world) {
            // Negative amounts are clamped to 0 before reaching doEco.
            doEco(plugin, ctx, ctx.get(actionArg).toLowerCase(), ctx.get(playerArg),
                    Math.max(0, ctx.get(amountArg)));
        }
    }

    /**
     * Shared by both /eco usages: it resolves the target, applies the already lower-cased action
     * through the economy service and reports the resulting balance. Check and unknown actions
     * return early with their own message.
     */
    static void doEco(FenmenexEssentials plugin, CommandContext ctx, String action, String name, long amount) {
        UUID target = InfoModule.resolveAny(plugin, ctx, name);
        if (target == null) return;
        String realName = plugin.players().knownName(target);
        // The typed name stands in for display when no name is stored for the resolved UUID.
        if (realName == null) realName = name;

        switch (action) {
            case "give", "add" -> plugin.economy().deposit(target, amount);
            // Take withdraws at most the current balance: with balance 30 and amount 50 it removes
            // 30 and leaves 0, so withdraw never refuses it.
            case "take", "remove" -> plugin.economy().withdraw(target, Math.min(amount, plugin.economy().getBalance(target)));
            case "set" -> plugin.economy().set(target, amount);
            case "check" -> {
                ctx.sendMessage(plugin.messages().msg("walletOther",
                        "player", realName, "balance", String.valueOf(plugin.economy().getBalance(target)),
                        "currency", plugin.economy().currency()));
                return;
            }
            default -> {
                // Unknown actions print the usage line with the configured command name rather
                // than a fixed one.
                ctx.sendMessage(Message.raw("/" + plugin.cmdName("eco") + " <give|take|set|check> <player> [amount]"));
                return;
            }
        }
        // The balance is read back from the backend after the change, so the message shows what
        // the backend actually holds.
        ctx.sendMessage(plugin.messages().msg("walletChanged",
                "player", realName, "balance", String.valueOf(plugin.economy().getBalance(target)),
                "currency", plugin.economy().currency()));
    }
}
