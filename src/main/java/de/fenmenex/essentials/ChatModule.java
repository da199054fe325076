/*
 * Hooks the chat event to filter recipients and format messages, and registers five commands.
 * onChat first reports the sender's activity to the AFK module. Unless the sender is OP, it then
 * drops each recipient whose ignore list holds the sender's UUID. If formatting is enabled, it
 * strips colour codes for non-OPs, chooses a colour prefix and a group format, and installs a
 * formatter that fills {player} and {message}. /nick and its usage variant for another player both
 * go through doNick. /me, /broadcast, /helpop and /clearchat send messages to online players.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Chat essentials: paid/OP-gated chat colour, priority-ordered group chat
 * formats, chat ignore (applied as a recipient filter on the chat event,
 * so ignored messages never reach the ignorer), /nick, /me, /broadcast,
 * /helpop, /clearchat.
 */
public class ChatModule {

    private final FenmenexEssentials plugin;

    public ChatModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /** Chat-colour aliases → {config alias, colour code, display name, preview hex}. */
    public static final String[][] CHAT_COLORS = {
            {"red", "c", "Red", "#FF5555"},
            {"darkred", "4", "Dark Red", "#AA0000"},
            {"orange", "6", "Orange", "#FFAA00"},
            {"yellow", "e", "Yellow", "#FFFF55"},
            {"green", "a", "Green", "#55FF55"},
            {"darkgreen", "2", "Dark Green", "#00AA00"},
            {"aqua", "b", "Aqua", "#55FFFF"},
            {"teal", "3", "Teal", "#00AAAA"},
            {"blue", "9", "Blue", "#5555FF"},
            {"darkblue", "1", "Dark Blue", "#0000AA"},
            {"pink", "d", "Pink", "#FF55FF"},
            {"purple", "5", "Purple", "#AA00AA"},
            {"gray", "7", "Gray", "#AAAAAA"}
    };

    /**
     * A linear search by exact, case-sensitive alias that returns the whole row, so callers read
     * index 1 for the code or 3 for the preview; for example "teal" yields the row with code "3",
     * and a null or unknown alias yields null.
     */
    public static String[] colorDef(String alias) {
        if (alias == null) return null;
        for (String[] c : CHAT_COLORS) if (c[0].equals(alias)) return c;
        return null;
    }

    /**
     * Each command is registered through a factory that receives the name under which it is
     * registered.
     */
    public void register() {
        plugin.registerCommand("nick", name -> new NickCommand(plugin, name));
        plugin.registerCommand("me", name -> new MeCommand(plugin, name));
        plugin.registerCommand("broadcast", name -> new BroadcastCommand(plugin, name));
        plugin.registerCommand("helpop", name -> new HelpOpCommand(plugin, name));
        plugin.registerCommand("clearchat", name -> new ClearChatCommand(plugin, name));
    }

    /**
     * PlayerChatEvent handler.
     * Two jobs: ignore-filtering of targets, and chat formatting.
     */
    public void onChat(PlayerChatEvent event) {
        try {
            PlayerRef sender = event.getSender();
            // Cancelled events and events without a sender are left untouched.
            if (sender == null || event.isCancelled()) return;
            UUID senderId = sender.getUuid();
            PlayerData sd = plugin.players().get(senderId);
            // Every chat line counts as activity, which also clears an AFK flag, before any
            // filtering or formatting.
            plugin.afkModule().activity(sender); // chatting = activity
            // Drop recipients who ignore the sender; OPs cannot be ignored.
            if (!plugin.isOp(senderId)) {
                // The targets are copied into a new list, filtered, and set back on the event.
                List<PlayerRef> targets = new ArrayList<>(event.getTargets());
                targets.removeIf(t -> {
                    PlayerData rd = plugin.players().getIfExists(t.getUuid());
                    // A recipient for whom getIfExists returns no data is kept; ignore lists hold
                    // UUIDs as strings, so the sender is compared by toString().
                    return rd != null && rd.ignored.contains(senderId.toString());
                });
                event.setTargets(targets);
            }

            // With formatting off, the method ends after the ignore filter and leaves the content
            // and the formatter unchanged.
            if (!plugin.config().chat.formatEnabled) return;
            String message = event.getContent();
            // Colour codes in messages are stripped for non-OPs when configured.
            if (plugin.config().chat.allowColorCodesOpOnly && !plugin.isOp(senderId)) {
                message = Fmt.strip(message);
                // The stripped text is written back to the event as its content.
                event.setContent(message);
            }

            // Chat colour: prepend the colour code if the feature is enabled or the sender is OP.
            String colorPrefix = "";
            // The colour is stored as an alias and applies only when the paid feature is enabled
            // or the sender is OP; for example, chatColor "red" gives the prefix "&c", and an
            // unknown alias gives no prefix.
            if (sd.chatColor != null && (plugin.config().paidFeatures.chatColor.enabled || plugin.isOp(senderId))) {
                String[] def = colorDef(sd.chatColor);
                if (def != null) colorPrefix = "&" + def[1];
            }

            String format = formatFor(sender);
            String name = plugin.displayName(sender);
            // The lambda below can capture only effectively final locals, hence this copy.
            String finalColorPrefix = colorPrefix;
            // The format and display name are fixed now, and only the message body is filled in
            // later; for example, format "{player}: {message}", name "Ann", prefix "&c" and
            // message "hi" become "Ann: &chi" before Fmt.parse.
            event.setFormatter((ref, msg) -> {
                String body = finalColorPrefix + msg;
                return Fmt.parse(format
                        .replace("{player}", name)
                        .replace("{message}", body));
            });
        } catch (Exception e) {
            // never break chat
        }
    }

    private String formatFor(PlayerRef player) {
        EssConfig.ChatConfig cfg = plugin.config().chat;
        // Groups are tried in priority order, and groups without a format are skipped. The first
        // group whose permission "glymeraessentials.group.<group>" the player holds wins, and a
        // group named "op" (in any case) also matches any OP.
        for (String group : cfg.groupPriority) {
            String fmt = cfg.groupFormats.get(group);
            if (fmt == null) continue;
            if (player.hasPermission("glymeraessentials.group." + group)
                    || ("op".equalsIgnoreCase(group) && plugin.isOp(player.getUuid()))) {
                return fmt;
            }
        }
        // An OP still gets the "op" format even when "op" is not in the priority list.
        if (plugin.isOp(player.getUuid()) && cfg.groupFormats.get("op") != null) {
            return cfg.groupFormats.get("op");
        }
        // Anyone else gets the default format.
        return cfg.defaultFormat;
    }

    /* ---------- shared logic (also used by the /nick other subcommand) ---------- */

    static void doNick(FenmenexEssentials plugin, CommandContext ctx, PlayerRef issuer,
            PlayerRef target, String nick) {
        PlayerData d = plugin.players().get(target.getUuid());
        // "off", in any letter case, clears the nickname and skips the length check.
        if ("off".equalsIgnoreCase(nick)) {
            d.nickname = null;
            plugin.players().markDirty(target.getUuid());
            ctx.sendMessage(plugin.messages().msg("nickCleared"));
            return;
        }
        int max = plugin.config().chat.maxNickLength;
        // Length is measured on the stripped text, so colour codes do not count; with a maximum of
        // 16, "&cAnn" counts as 3.
        if (Fmt.strip(nick).length() > max) {
            ctx.sendMessage(plugin.messages().msg("nickTooLong", "max", String.valueOf(max)));
            return;
        }
        // Plain names without colour codes for non-OP issuers.
        if (!plugin.isOp(issuer.getUuid())) nick = Fmt.strip(nick);
        // Stored already stripped when the issuer is not OP.
        d.nickname = nick;
        plugin.players().markDirty(target.getUuid());
        // Comparing UUIDs picks the message: setting your own nickname gives nickSet, and setting
        // another's gives nickSetOther naming the target.
        if (target.getUuid().equals(issuer.getUuid())) {
            ctx.sendMessage(plugin.messages().msg("nickSet", "nick", nick));
        } else {
            ctx.sendMessage(plugin.messages().msg("nickSetOther",
                    "player", target.getUsername(), "nick", nick));
        }
    }

    /* ---------- commands ---------- */

    public static class NickCommand extends EssCommand {
        /**
         * The argument is declared as a field through withRequiredArg and read in exec with
         * ctx.get.
         */
        private final RequiredArg<String> nickArg = withRequiredArg("nickname", "Nickname or 'off'", ArgTypes.STRING);

        public NickCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "nick", name, "Set your nickname ('off' to clear) (OP)");
            // NickOtherCommand is attached as a further usage of this command, taking a player
            // argument as well as the nickname.
            addUsageVariant(new NickOtherCommand(plugin));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                PlayerRef player, World world) {
            // Only OPs may set a nickname; everyone else gets noPermission.
            if (!plugin.isOp(player.getUuid())) {
                ctx.sendMessage(plugin.messages().msg("noPermission"));
                return;
            }
            doNick(plugin, ctx, player, player, ctx.get(nickArg));
        }
    }

    public static class NickOtherCommand extends EssCommand {
        private final RequiredArg<String> nickArg = withRequiredArg("nickname", "Nickname or 'off'", ArgTypes.STRING);
        private final RequiredArg<String> playerArg = withRequiredArg("player", "Target player", ArgTypes.STRING);

        public NickOtherCommand(FenmenexEssentials plugin) {
            // This constructor, unlike the others, passes no registered name, since the command
            // lives only as a usage variant of /nick.
            super(plugin, "nick", "Set another player's nickname (OP)");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                PlayerRef player, World world) {
            if (!plugin.isOp(player.getUuid())) {
                ctx.sendMessage(plugin.messages().msg("noPermission"));
                return;
            }
            String name = ctx.get(playerArg);
            // The name must match exactly, ignoring case: "steve" finds "Steve" but not "Steve2".
            PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) {
                ctx.sendMessage(plugin.messages().msg("playerNotFound", "player", name));
                return;
            }
            doNick(plugin, ctx, player, target, ctx.get(nickArg));
        }
    }

    public static class MeCommand extends EssCommand {
        private final RequiredArg<String> textArg = withRequiredArg("action", "What are you doing?", ArgTypes.GREEDY_STRING);

        public MeCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "me", name, "Send an action message");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                PlayerRef player, World world) {
            // Colour codes are stripped from the action text, and the sender appears under their
            // display name.
            String action = Fmt.strip(ctx.get(textArg));
            Message msg = plugin.messages().msg("meFormat",
                    "player", plugin.displayName(player), "message", action);
            for (PlayerRef p : Universe.get().getPlayers()) {
                p.sendMessage(msg);
            }
        }
    }

    public static class BroadcastCommand extends EssCommand {
        private final RequiredArg<String> textArg = withRequiredArg("message", "Broadcast text", ArgTypes.GREEDY_STRING);

        public BroadcastCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "broadcast", name, "Broadcast a message to the whole server");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                PlayerRef player, World world) {
            // The broadcast text is passed to the broadcastFormat message as typed, without
            // stripping.
            Message msg = plugin.messages().msg("broadcastFormat", "message", ctx.get(textArg));
            for (PlayerRef p : Universe.get().getPlayers()) {
                p.sendMessage(msg);
            }
        }
    }

    public static class HelpOpCommand extends EssCommand {
        private final RequiredArg<String> textArg = withRequiredArg("message", "Your question", ArgTypes.GREEDY_STRING);

        public HelpOpCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "helpop", name, "Send a message to all online team members");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                PlayerRef player, World world) {
            Message msg = plugin.messages().msg("helpopFormat",
                    "player", player.getUsername(), "message", Fmt.strip(ctx.get(textArg)));
            // Counts the OPs reached, so the sender hears helpopSent if at least one got the
            // message and helpopNobody otherwise.
            int team = 0;
            for (PlayerRef online : Universe.get().getPlayers()) {
                if (plugin.isOp(online.getUuid())) {
                    online.sendMessage(msg);
                    team++;
                }
            }
            ctx.sendMessage(plugin.messages().msg(team > 0 ? "helpopSent" : "helpopNobody"));
        }
    }

    public static class ClearChatCommand extends EssCommand {
        public ClearChatCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "clearchat", name, "Clear the chat for everyone");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                PlayerRef player, World world) {
            // Chat has no screen to wipe — flood it with blank lines instead.
            Message blank = Message.raw(" ");
            Message note = plugin.messages().msg("clearChatDone", "player", player.getUsername());
            for (PlayerRef online : Universe.get().getPlayers()) {
                // Each online player receives 60 blank lines and then a note naming who cleared
                // the chat.
                for (int i = 0; i < 60; i++) online.sendMessage(blank);
                online.sendMessage(note);
            }
        }
    }
}
