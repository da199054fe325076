/*
 * Implements six player-information chat commands as nested command classes and registers them
 * with the plugin. Each command's exec reads per-player records from the plugin's player store and
 * the online list from the universe, then sends template messages back through the command
 * context. Two static helpers format a second count as a compact duration and epoch milliseconds
 * as a date. resolveAny maps a typed name to a UUID by checking online players before the stored
 * name lookup, and it reports an unknown name itself. The other-player forms of playtime and
 * joindate are attached to the self commands as usage variants.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/** List, Seen, Playtime, Joindate, Whois, Realname. */
public class InfoModule {

    /**
     * Plugin instance that supplies command registration, the player store, message templates, the
     * economy and the moderation module to every command here.
     */
    private final FenmenexEssentials plugin;

    public InfoModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Each lambda receives a name from registerCommand and passes it to the command constructor
     * along with the fixed key, so the key and the registered name can differ.
     */
    public void register() {
        plugin.registerCommand("list", name -> new ListCommand(plugin, name));
        plugin.registerCommand("seen", name -> new SeenCommand(plugin, name));
        plugin.registerCommand("playtime", name -> new PlaytimeCommand(plugin, name));
        plugin.registerCommand("joindate", name -> new JoindateCommand(plugin, name));
        plugin.registerCommand("whois", name -> new WhoisCommand(plugin, name));
        plugin.registerCommand("realname", name -> new RealNameCommand(plugin, name));
    }

    /**
     * Shows at most two units, and smaller units are truncated by integer division. For example,
     * 45 gives "45s", 119 gives "1m", 18125 gives "5h 2m", and 200000 gives 3333 minutes, then 55
     * hours, then "2d 7h". Negative input falls into the first branch as a negative seconds value.
     */
    public static String duration(long seconds) {
        if (seconds < 60) return seconds + "s";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m";
        long hours = minutes / 60;
        if (hours < 48) return hours + "h " + (minutes % 60) + "m";
        return (hours / 24) + "d " + (hours % 24) + "h";
    }

    /**
     * Builds a new SimpleDateFormat on each call and formats in the JVM default time zone. A value
     * of 0 formats as the epoch instead of meaning "unknown".
     */
    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /** Resolves online first, then the player database. */
    static @Nullable UUID resolveAny(FenmenexEssentials plugin, CommandContext ctx, String name) {
        // The online match is exact apart from case. An online player wins even if the stored name
        // lookup would give a different result or none.
        PlayerRef online = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        if (online != null) {
            return online.getUuid();
        }
        UUID uuid = plugin.players().lookup(name);
        // The unknown-name message is sent here, so callers only need to return when the result is
        // null.
        if (uuid == null) {
            ctx.sendMessage(plugin.messages().msg("playerNeverJoined", "player", name));
        }
        return uuid;
    }

    public static class ListCommand extends EssCommand {
        public ListCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "list", name, "Show all online players");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // Only operators see vanished players in the list.
            boolean senderOp = plugin.isOp(playerRef.getUuid());

            List<String> names = new ArrayList<>();
            for (PlayerRef entry : Universe.get().getPlayers()) {
                // Players without a stored record are treated as neither vanished nor AFK.
                PlayerData data = plugin.players().getIfExists(entry.getUuid());
                boolean vanished = data != null && data.vanished;
                if (vanished && !senderOp) {
                    continue;
                }
                String name = entry.getUsername();
                if (data != null && data.afk) {
                    // The AFK tag comes from a raw message template and is prefixed before
                    // sorting.
                    name = plugin.messages().raw("listAfkTag") + " " + name;
                }
                names.add(name);
            }
            // Sorting runs after the tag is added, so tagged names are ordered by their full
            // tagged text, not by username.
            names.sort(String.CASE_INSENSITIVE_ORDER);

            // The count and max are both taken from the visible list, and max never drops below 1.
            // With no visible players, count is 0 and max is 1. The separator carries colour codes
            // between names.
            ctx.sendMessage(plugin.messages().msg("listOnline",
                    "count", String.valueOf(names.size()),
                    "max", String.valueOf(Math.max(names.size(), 1)),
                    "players", String.join("&7, &r", names)));
        }
    }

    public static class SeenCommand extends EssCommand {
        private final RequiredArg<String> playerArg;

        public SeenCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "seen", name, "When was a player last online?");
            this.playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            String name = ctx.get(playerArg);

            // For an online player, the command reports how long the current session has lasted
            // rather than when the player was last seen.
            PlayerRef online = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (online != null) {
                PlayerData data = plugin.players().get(online.getUuid());
                // A sessionStart of 0 or less yields 0 seconds, which shows as "0s". A session
                // that started 90,000 ms ago gives 90 seconds, which shows as "1m".
                long seconds = data.sessionStart > 0
                        ? (System.currentTimeMillis() - data.sessionStart) / 1000 : 0;
                ctx.sendMessage(plugin.messages().msg("seenOnline",
                        "player", online.getUsername(), "duration", duration(seconds)));
                return;
            }

            // The offline path needs both a UUID from the name lookup and an existing record. If
            // either is missing, the player is reported as never having joined.
            UUID uuid = plugin.players().lookup(name);
            PlayerData data = uuid != null ? plugin.players().getIfExists(uuid) : null;
            if (data == null) {
                ctx.sendMessage(plugin.messages().msg("playerNeverJoined", "player", name));
                return;
            }
            // Elapsed time since lastSeen, converted from milliseconds to whole seconds.
            long seconds = (System.currentTimeMillis() - data.lastSeen) / 1000;
            ctx.sendMessage(plugin.messages().msg("seenOffline",
                    "player", data.name.isEmpty() ? name : data.name, "duration", duration(seconds)));
        }
    }

    public static class PlaytimeCommand extends EssCommand {
        public PlaytimeCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "playtime", name, "Show your playtime");
            // Attaches the form that takes a player argument under the same command key, next to
            // this argument-free self form.
            addUsageVariant(new PlaytimeOtherCommand(plugin));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // Reports the sender's own accumulated playtime from the sender's stored record.
            PlayerData data = plugin.players().get(playerRef.getUuid());
            ctx.sendMessage(plugin.messages().msg("playtimeSelf", "duration", duration(data.playtimeSeconds)));
        }
    }

    public static class PlaytimeOtherCommand extends EssCommand {
        private final RequiredArg<String> playerArg;

        public PlaytimeOtherCommand(FenmenexEssentials plugin) {
            super(plugin, "playtime", "Show another player's playtime");
            this.playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            String name = ctx.get(playerArg);
            // resolveAny has already sent the error message when this is null.
            UUID uuid = resolveAny(plugin, ctx, name);
            if (uuid == null) return;
            PlayerData data = plugin.players().get(uuid);
            ctx.sendMessage(plugin.messages().msg("playtimeOther",
                    "player", data.name.isEmpty() ? name : data.name, "duration", duration(data.playtimeSeconds)));
        }
    }

    public static class JoindateCommand extends EssCommand {
        public JoindateCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "joindate", name, "Show when you first joined");
            addUsageVariant(new JoindateOtherCommand(plugin));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // Formats firstJoin directly, with no check for a zero value.
            PlayerData data = plugin.players().get(playerRef.getUuid());
            ctx.sendMessage(plugin.messages().msg("joindateSelf", "date", date(data.firstJoin)));
        }
    }

    public static class JoindateOtherCommand extends EssCommand {
        private final RequiredArg<String> playerArg;

        public JoindateOtherCommand(FenmenexEssentials plugin) {
            super(plugin, "joindate", "Show when a player first joined");
            this.playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            String name = ctx.get(playerArg);
            // Uses the same online-then-store resolution as the playtime variant.
            UUID uuid = resolveAny(plugin, ctx, name);
            if (uuid == null) return;
            PlayerData data = plugin.players().get(uuid);
            ctx.sendMessage(plugin.messages().msg("joindateOther",
                    "player", data.name.isEmpty() ? name : data.name, "date", date(data.firstJoin)));
        }
    }

    public static class WhoisCommand extends EssCommand {
        private final RequiredArg<String> playerArg;

        public WhoisCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "whois", name, "Full dossier about a player");
            this.playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            String name = ctx.get(playerArg);
            // After the name is resolved, the online player is looked up again by UUID to decide
            // whether to show online-only details.
            UUID uuid = resolveAny(plugin, ctx, name);
            if (uuid == null) return;
            PlayerData data = plugin.players().get(uuid);
            PlayerRef online = Universe.get().getPlayer(uuid);

            // Each field is sent as its own message through the line helper, starting with a
            // header that uses the stored name or the typed name.
            ctx.sendMessage(plugin.messages().msg("whoisHeader",
                    "player", data.name.isEmpty() ? name : data.name));
            line(ctx, "UUID", uuid.toString());
            line(ctx, "Nickname", data.nickname != null ? data.nickname : "-");
            line(ctx, "Online", online != null ? "yes" : "no");
            if (online != null) {
                World onlineWorld = Universe.get().getWorld(online.getWorldUuid());
                Transform transform = online.getTransform();
                // Location is shown only when both the player's world and transform are found;
                // otherwise the row is left out.
                if (onlineWorld != null && transform != null) {
                    // Rounded down to the block, so an x of -3.7 shows as -4.
                    line(ctx, "Location", onlineWorld.getName() + " ("
                            + (int) Math.floor(transform.getPosition().x()) + ", "
                            + (int) Math.floor(transform.getPosition().y()) + ", "
                            + (int) Math.floor(transform.getPosition().z()) + ")");
                }
            }
            // Timestamps of 0 or less show "-" instead of a formatted date.
            line(ctx, "First join", data.firstJoin > 0 ? date(data.firstJoin) : "-");
            line(ctx, "Last seen", data.lastSeen > 0 ? date(data.lastSeen) : "-");
            line(ctx, "Playtime", duration(data.playtimeSeconds));
            // Balance and currency name come from the economy service and are joined with a space.
            line(ctx, "Balance", plugin.economy().getBalance(uuid) + " " + plugin.economy().currency());
            line(ctx, "Homes", String.valueOf(data.homes.size()));
            line(ctx, "Warnings", String.valueOf(data.warnings.size()));
            List<String> states = new ArrayList<>();
            if (data.flying) states.add("fly");
            if (data.speedBoost) states.add("speedboost");
            if (data.vanished) states.add("vanished");
            // "banned" is listed when the moderation module finds an active ban for the UUID.
            if (plugin.moderationModule().findActiveBan(uuid, null, null) != null) states.add("banned");
            if (data.afk) states.add("afk");
            // An empty state list shows "-".
            line(ctx, "States", states.isEmpty() ? "-" : String.join(", ", states));
        }

        /**
         * Wraps one key and value pair in the shared whois line template.
         */
        private void line(CommandContext ctx, String key, String value) {
            ctx.sendMessage(plugin.messages().msg("whoisLine", "key", key, "value", value));
        }
    }

    public static class RealNameCommand extends EssCommand {
        private final RequiredArg<String> nickArg;

        public RealNameCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "realname", name, "Find out who hides behind a nickname");
            this.nickArg = withRequiredArg("nickname", "Nickname", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // The argument and each nickname go through Fmt.strip and lower-casing before a
            // substring test, so a partial nickname matches. An empty needle matches any nickname.
            String needle = Fmt.strip(ctx.get(nickArg)).toLowerCase();
            // Only online players are searched. The first match in the universe's iteration order
            // is reported, and the loop stops there.
            for (PlayerRef entry : Universe.get().getPlayers()) {
                PlayerData data = plugin.players().getIfExists(entry.getUuid());
                if (data != null && data.nickname != null
                        && Fmt.strip(data.nickname).toLowerCase().contains(needle)) {
                    ctx.sendMessage(plugin.messages().msg("realnameResult",
                            "nick", data.nickname, "player", entry.getUsername()));
                    return;
                }
            }
            // Sent only when no online player has a matching nickname.
            ctx.sendMessage(plugin.messages().msg("realnameNoMatch"));
        }
    }
}
