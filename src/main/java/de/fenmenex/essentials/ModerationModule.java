/*
 * Keeps a ban list in memory, mirrored to bans.json, and per-player warnings in player data, and
 * registers the six moderation commands that change them. loadBans sets the directory that every
 * later save writes to, so it is meant to run before bans are issued. Joining players are checked
 * two ways: checkBanAtJoin kicks after a short delay, and the access provider answers the server's
 * native access check. Both go through findActiveBan, which also prunes expired entries. Every
 * read or write of the list holds the list's own monitor, while file writes happen outside it from
 * a JSON snapshot. Warnings pile up through doWarn, and reaching the configured threshold can call
 * issueBan and run console commands.
 */
package de.fenmenex.essentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.modules.accesscontrol.AccessControlModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Moderation: warnings (with auto-punish at a threshold) and bans with
 * optional durations. All moderation actions store the UUID, so the
 * punishment survives a player rename.
 */
public class ModerationModule {

    private final FenmenexEssentials plugin;

    public ModerationModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Each factory gets the name the command is registered under; the warn, ban, permban and unban
     * commands also get this module, because they reach the shared ban list through it.
     */
    public void register() {
        plugin.registerCommand("warn", name -> new WarnCommand(plugin, this, name));
        plugin.registerCommand("warnings", name -> new WarningsCommand(plugin, name));
        plugin.registerCommand("clearwarnings", name -> new ClearWarningsCommand(plugin, name));
        plugin.registerCommand("ban", name -> new BanCommand(plugin, this, name));
        plugin.registerCommand("permban", name -> new PermBanCommand(plugin, this, name));
        plugin.registerCommand("unban", name -> new UnbanCommand(plugin, this, name));
    }

    // --- bans -----------------------------------------------------------------

    /**
     * One ban entry. A ban always carries name + UUID + IP (when known).
     * {@code until == 0} means permanent (until /unban).
     */
    public static class Ban {
        /**
         * UUID in string form, so it serializes as a plain JSON string and compares with
         * String.equals.
         */
        public String uuid;
        public String name;   // stored lower-case for matching
        public String ip;     // remote IP at ban time; may be null
        /**
         * Expiry as epoch milliseconds, compared against System.currentTimeMillis().
         */
        public long until;    // 0 = permanent
        public String reason;
        public String by;
        /**
         * Epoch milliseconds when the ban was issued; kept for the record and not read by any
         * check here.
         */
        public long time;
    }

    /**
     * Pretty printing keeps bans.json readable by hand; disabling HTML escaping keeps characters
     * such as < > & in reasons literal instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Every access, including iteration, synchronizes on this list, so callers on different
     * threads never see it half-updated.
     */
    private final List<Ban> bans = new ArrayList<>();
    /**
     * Null until loadBans runs; saveBans resolves the file against it.
     */
    private Path dataDir;

    public void loadBans(Path dir) {
        // Set before the file is read, so later saves have a target even when no ban file exists
        // yet. An unreadable file is set aside, so the next save cannot write over its bans.
        dataDir = dir;
        Path file = dir.resolve("bans.json");
        try {
            // With no file the list keeps whatever it already holds, normally empty.
            if (!Files.exists(file)) {
                return;
            }
            // Gson yields null for empty content, which the null check below turns into an empty
            // list.
            List<Ban> loaded = GSON.fromJson(
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                    new TypeToken<List<Ban>>() {
                    }.getType());
            // Clear and refill happen under one lock, so a concurrent lookup sees either the old
            // list or the new one, never a mix.
            synchronized (bans) {
                bans.clear();
                if (loaded != null) {
                    bans.addAll(loaded);
                }
            }
        } catch (Exception e) {
            plugin.setAside(file, e);
        }
    }

    private void saveBans() {
        try {
            String json;
            // Only the serialization holds the lock; the disk write below runs outside it, so slow
            // I/O never blocks ban checks.
            synchronized (bans) {
                json = GSON.toJson(bans);
            }
            // Files.write replaces the whole file each time; a failure is only logged and the
            // in-memory list stays authoritative until the next successful save.
            Files.write(dataDir.resolve("bans.json"), json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.log("Could not save bans.json: " + e);
        }
    }

    /** IP address of a player, or {@code null} when unavailable. */
    static String ipOf(PlayerRef player) {
        try {
            // Any failure along this chain, or an address that is not an InetSocketAddress, ends
            // in null rather than an exception.
            SocketAddress addr = player.getPacketHandler().getChannel().remoteAddress();
            if (addr instanceof InetSocketAddress) {
                return ((InetSocketAddress) addr).getAddress().getHostAddress();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Finds an active ban matching the given identity (UUID, name or IP — whatever is known).
     * Removes expired bans along the way.
     */
    public Ban findActiveBan(UUID uuid, String name, String ip) {
        // One timestamp for the whole pass, so pruning and matching agree on what counts as
        // expired.
        long now = System.currentTimeMillis();
        String u = uuid != null ? uuid.toString() : null;
        // Lower-cased because Ban.name is stored lower-case; null identity parts are skipped in
        // the match below.
        String n = name != null ? name.toLowerCase() : null;
        Ban match = null;
        boolean changed = false;
        synchronized (bans) {
            // Drops timed bans whose expiry has passed; for example until = 1000 and now = 1000 is
            // already expired. Permanent bans (until = 0) are never pruned here.
            changed = bans.removeIf(b -> b.until > 0 && now >= b.until);
            for (Ban b : bans) {
                // Any one of the three identities is enough, so a ban recorded with an IP also
                // stops a different account connecting from that IP. The first match in list order
                // wins.
                if ((u != null && u.equals(b.uuid))
                        || (n != null && n.equals(b.name))
                        || (ip != null && ip.equals(b.ip))) {
                    match = b;
                    break;
                }
            }
        }
        // Saving after releasing the lock, and only when something was pruned, keeps plain lookups
        // free of disk writes.
        if (changed) {
            saveBans();
        }
        return match;
    }

    /**
     * Checks bans at join time (matching by UUID, name and IP) and kicks the
     * player when banned. Returns {@code true} when the player was kicked.
     */
    public boolean checkBanAtJoin(PlayerRef player, PlayerData data) {
        // record the current IP for future matching
        String ip = ipOf(player);
        // The IP is recorded even for ops and unbanned players, so a later offline ban can fall
        // back to it.
        if (ip != null && !ip.equals(data.lastIp)) {
            data.lastIp = ip;
            plugin.players().markDirty(player.getUuid());
        }
        // Ops skip the ban lookup entirely and are never kicked by this path.
        if (plugin.isOp(player.getUuid())) {
            return false;
        }
        Ban ban = findActiveBan(player.getUuid(), player.getUsername(), ip);
        if (ban == null) {
            return false;
        }
        // The message is built now, so the remaining time it shows is measured at join rather than
        // at the moment of the kick.
        Message msg = kickMessage(ban);
        // kick after a one-second delay
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                // The player may have left during the delay; isValid avoids disconnecting a stale
                // reference.
                if (player.isValid()) {
                    player.getPacketHandler().disconnect(msg);
                }
            } catch (Exception ignored) {
            }
        }, 1, TimeUnit.SECONDS);
        // True means a kick is scheduled, not that it has already happened.
        return true;
    }

    private Message kickMessage(Ban ban) {
        // Remaining time is whole seconds, clamped to at least 1: 90,500 ms left shows as 90 s,
        // 400 ms left shows as 1 s rather than 0.
        String dur = ban.until <= 0 ? plugin.messages().raw("banPermanentTag")
                : InfoModule.duration(Math.max(1, (ban.until - System.currentTimeMillis()) / 1000));
        return plugin.messages().msg("banKickScreen", "reason", ban.reason == null ? "-" : ban.reason, "remaining", dur);
    }

    /** Issues a ban and immediately kicks an online target. */
    void issueBan(PlayerRef who, UUID uuid, String name, int minutes, String reason) {
        // Fetched for its lastIp, the fallback address when the target is offline.
        PlayerData data = plugin.players().get(uuid);
        Ban ban = new Ban();
        ban.uuid = uuid.toString();
        ban.name = name.toLowerCase();
        // minutes <= 0 means permanent; the long literal keeps the product from overflowing int,
        // e.g. 1440 minutes gives 86,400,000 ms.
        ban.until = minutes <= 0 ? 0 : System.currentTimeMillis() + minutes * 60_000L;
        ban.reason = reason;
        ban.by = who.getUsername();
        ban.time = System.currentTimeMillis();
        // capture the IP at ban time so the ban also matches by IP
        PlayerRef target = Universe.get().getPlayer(uuid);
        // An online target's live IP is preferred; an offline target gets the last recorded one,
        // which may be null, leaving the ban to match by UUID and name only.
        ban.ip = target != null ? ipOf(target) : data.lastIp;
        synchronized (bans) {
            // At most one ban per UUID: a new ban replaces the old one, so a shorter ban can
            // overwrite a permanent one.
            bans.removeIf(e -> ban.uuid.equals(e.uuid));
            bans.add(ban);
        }
        saveBans();

        // Unlike the join path, an online target is disconnected at once with no delay.
        if (target != null) {
            try {
                target.getPacketHandler().disconnect(kickMessage(ban));
            } catch (Exception ignored) {
            }
        }
    }

    /** Removes all bans for a name. */
    boolean removeBan(String name) {
        String n = name.toLowerCase();
        // The name is also resolved to a UUID, so a ban stored under an older name of the same
        // player is lifted as well.
        UUID uuid = plugin.players().lookup(name);
        String u = uuid != null ? uuid.toString() : null;
        boolean changed;
        synchronized (bans) {
            // Removes every entry matching the name or the UUID; entries that would only match by
            // IP are not considered.
            changed = bans.removeIf(e -> n.equals(e.name) || (u != null && u.equals(e.uuid)));
        }
        if (changed) {
            saveBans();
        }
        return changed;
    }

    /** Integration: routes the ban check through Hytale's NATIVE access control. */
    public void registerAccessProvider() {
        try {
            // The provider is asked per UUID and answers with a completed future: the kick message
            // when banned, empty otherwise.
            AccessControlModule.get().registerAccessProvider(uuid -> {
                try {
                    if (plugin.isOp(uuid)) {
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                    // No IP is available at this point, so matching relies on UUID and the last
                    // known name only.
                    String name = plugin.players().knownName(uuid);
                    Ban ban = findActiveBan(uuid, name, null);
                    if (ban != null) {
                        return CompletableFuture.completedFuture(Optional.of(kickMessage(ban)));
                    }
                } catch (Exception ignored) {
                }
                // Ops, unbanned players and any exception thrown during the check all end here
                // with an empty answer.
                return CompletableFuture.completedFuture(Optional.empty());
            });
        } catch (Exception e) {
            // If registration fails the error is only logged, leaving checkBanAtJoin as the
            // join-time check.
            plugin.log("Could not hook into native access control: " + e);
        }
    }

    // --- commands --------------------------------------------------------------

    public static class WarnCommand extends EssCommand {

        private final ModerationModule module;
        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        /**
         * The greedy argument takes the rest of the line, so a reason can contain spaces; it must
         * come last.
         */
        private final RequiredArg<String> reasonArg = withRequiredArg("reason", "Reason", ArgTypes.GREEDY_STRING);

        public WarnCommand(FenmenexEssentials plugin, ModerationModule module, String name) {
            super(plugin, "warn", name, "Warn a player (auto-ban at threshold)");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            // The reason passes through Fmt.strip before it is stored or shown.
            doWarn(plugin, module, ctx, pr, ctx.get(playerArg), Fmt.strip(ctx.get(reasonArg)));
        }
    }

    /** Issues a warning; the player may be offline (punishment is stored by UUID). */
    static void doWarn(FenmenexEssentials plugin, ModerationModule module, CommandContext ctx,
                       PlayerRef by, String name, String reason) {
        // A null result ends the command with nothing recorded.
        UUID target = InfoModule.resolveAny(plugin, ctx, name);
        if (target == null) {
            return;
        }
        PlayerData data = plugin.players().get(target);
        PlayerData.Warning warning = new PlayerData.Warning();
        warning.by = by.getUsername();
        warning.time = System.currentTimeMillis();
        warning.reason = reason;
        // Warnings are appended to the player's data by UUID, so they count even while the target
        // is offline.
        data.warnings.add(warning);
        plugin.players().markDirty(target);

        // A stored name is preferred over the typed one for messages and for the ban entry.
        String nm = plugin.players().knownName(target);
        if (nm == null) {
            nm = name;
        }
        ctx.sendMessage(plugin.messages().msg("warnIssued",
                "player", nm, "count", String.valueOf(data.warnings.size()), "reason", reason));
        PlayerRef online = Universe.get().getPlayer(target);
        if (online != null) {
            online.sendMessage(plugin.messages().msg("warnNotify",
                    "by", by.getUsername(), "reason", reason, "count", String.valueOf(data.warnings.size())));
        }

        // auto-punish when the threshold is reached
        EssConfig.WarnConfig wc = plugin.config().warn;
        // A threshold of 0 or less disables auto-punishment. With threshold 3, the third warning
        // triggers it; without clearing, every further warning triggers it again.
        if (wc.autoPunishThreshold > 0 && data.warnings.size() >= wc.autoPunishThreshold) {
            boolean acted = false;
            // An auto-ban needs banMinutes > 0, so this path never issues a permanent ban.
            if (wc.banOnThreshold && wc.banMinutes > 0) {
                acted = true;
                module.issueBan(by, target, nm, wc.banMinutes, plugin.messages().raw("warnAutoBanReason"));
                ctx.sendMessage(plugin.messages().msg("warnAutoBanned",
                        "player", nm, "count", String.valueOf(data.warnings.size()),
                        "minutes", String.valueOf(wc.banMinutes)));
            }
            // Each configured console command runs with {player} replaced by the resolved name.
            for (String cmd : wc.autoPunishCommands) {
                RootModule.dispatchConsole(cmd.replace("{player}", nm));
                acted = true;
            }
            // Warnings are cleared only if a ban or at least one command actually ran.
            if (acted && wc.clearAfterPunish) {
                data.warnings.clear();
            }
            // Marked dirty again because the list may have just been cleared.
            plugin.players().markDirty(target);
        }
    }

    public static class WarningsCommand extends EssCommand {

        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);

        public WarningsCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "warnings", name, "Show a player's warnings");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            String name = ctx.get(playerArg);
            UUID target = InfoModule.resolveAny(plugin, ctx, name);
            if (target == null) {
                return;
            }
            PlayerData data = plugin.players().get(target);
            String nm = plugin.players().knownName(target);
            if (nm == null) {
                nm = name;
            }
            if (data.warnings.isEmpty()) {
                ctx.sendMessage(plugin.messages().msg("warnListEmpty", "player", nm));
                return;
            }
            ctx.sendMessage(plugin.messages().msg("warnListHeader", "player", nm, "count", String.valueOf(data.warnings.size())));
            // Entries are numbered from 1 in stored order.
            int i = 0;
            for (PlayerData.Warning warning : data.warnings) {
                i++;
                // The age is whole seconds since the warning was issued.
                ctx.sendMessage(plugin.messages().msg("warnListEntry", "index", String.valueOf(i),
                        "by", warning.by, "ago", InfoModule.duration((System.currentTimeMillis() - warning.time) / 1000),
                        "reason", warning.reason));
            }
        }
    }

    public static class ClearWarningsCommand extends EssCommand {

        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);

        public ClearWarningsCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "clearwarnings", name, "Clear all warnings of a player");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            String name = ctx.get(playerArg);
            UUID target = InfoModule.resolveAny(plugin, ctx, name);
            if (target == null) {
                return;
            }
            // Clears the stored list even when it is already empty, so the confirmation is sent
            // either way.
            plugin.players().get(target).warnings.clear();
            plugin.players().markDirty(target);
            String nm = plugin.players().knownName(target);
            ctx.sendMessage(plugin.messages().msg("warnsCleared", "player", nm != null ? nm : name));
        }
    }

    public static class BanCommand extends EssCommand {

        private final ModerationModule module;
        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        private final RequiredArg<Integer> minutesArg = withRequiredArg("minutes", "Duration in minutes, 0 = permanent", ArgTypes.INTEGER);
        private final RequiredArg<String> reasonArg = withRequiredArg("reason", "Reason", ArgTypes.GREEDY_STRING);

        public BanCommand(FenmenexEssentials plugin, ModerationModule module, String name) {
            super(plugin, "ban", name, "Ban a player by UUID, name and IP (minutes, 0 = permanent)");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            String name = ctx.get(playerArg);
            UUID target = InfoModule.resolveAny(plugin, ctx, name);
            if (target == null) {
                return;
            }
            String nm = plugin.players().knownName(target);
            if (nm == null) {
                nm = name;
            }
            // Negative input is clamped to 0, so for example -5 becomes a permanent ban rather
            // than an error.
            int minutes = Math.max(0, ctx.get(minutesArg));
            String reason = Fmt.strip(ctx.get(reasonArg));
            // The stored name goes into the ban entry, so it matches by the name the server knows.
            module.issueBan(pr, target, nm, minutes, reason);
            if (minutes > 0) {
                ctx.sendMessage(plugin.messages().msg("banIssued",
                        "player", nm, "minutes", String.valueOf(minutes), "reason", reason));
            } else {
                ctx.sendMessage(plugin.messages().msg("banIssuedPermanent", "player", nm, "reason", reason));
            }
        }
    }

    public static class PermBanCommand extends EssCommand {

        private final ModerationModule module;
        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        private final RequiredArg<String> reasonArg = withRequiredArg("reason", "Reason", ArgTypes.GREEDY_STRING);

        public PermBanCommand(FenmenexEssentials plugin, ModerationModule module, String name) {
            super(plugin, "permban", name, "Ban a player permanently (until /unban)");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            String name = ctx.get(playerArg);
            UUID target = InfoModule.resolveAny(plugin, ctx, name);
            if (target == null) {
                return;
            }
            String nm = plugin.players().knownName(target);
            if (nm == null) {
                nm = name;
            }
            String reason = Fmt.strip(ctx.get(reasonArg));
            // Minutes fixed at 0 always makes the ban permanent.
            module.issueBan(pr, target, nm, 0, reason);
            ctx.sendMessage(plugin.messages().msg("banIssuedPermanent", "player", nm, "reason", reason));
        }
    }

    public static class UnbanCommand extends EssCommand {

        private final ModerationModule module;
        private final RequiredArg<String> playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);

        public UnbanCommand(FenmenexEssentials plugin, ModerationModule module, String name) {
            super(plugin, "unban", name, "Lift a player's ban");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            String name = ctx.get(playerArg);
            // The reply echoes the name exactly as typed, whether a UUID lookup was involved or
            // not.
            if (module.removeBan(name)) {
                ctx.sendMessage(plugin.messages().msg("unbanDone", "player", name));
            } else {
                ctx.sendMessage(plugin.messages().msg("notBanned", "player", name));
            }
        }
    }
}
