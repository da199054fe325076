/*
 * Handles private messages, replies, ignore lists, social spy and offline mail for players.
 * MsgCommand and ReplyCommand both go through deliver, which checks the recipient's ignore list,
 * sends the confirmation and the message, and records each player as the other's last partner in
 * the in-memory lastPartner map that ReplyCommand reads. deliver also sends a copy to every other
 * online player who has socialSpy set and is op. IgnoreCommand and SpyCommand edit the caller's
 * PlayerData, and the two mail command classes share doMail, which reads and changes PlayerData
 * mailboxes and calls markDirty on the owner after each change.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MsgModule {

    /**
     * Maximum mail length, checked after Fmt.strip and trimming in the send branch of doMail, so
     * removed formatting does not count toward it.
     */
    private static final int MAIL_MAX_LENGTH = 240;
    /**
     * Compared with the recipient's whole mailbox, read mails included, so a box holding 50
     * entries refuses new mail until its owner deletes or clears some.
     */
    private static final int MAILBOX_LIMIT = 50;
    private final FenmenexEssentials plugin;
    /** letzter Gesprächspartner (für /reply) */
    private final ConcurrentHashMap<UUID, UUID> lastPartner = new ConcurrentHashMap<>();

    public MsgModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Each factory receives the name chosen by plugin.registerCommand; ignore and unignore share
     * IgnoreCommand and differ only in the boolean flag.
     */
    public void register() {
        plugin.registerCommand("msg", name -> new MsgCommand(plugin, this, name));
        plugin.registerCommand("reply", name -> new ReplyCommand(plugin, this, name));
        plugin.registerCommand("ignore", name -> new IgnoreCommand(plugin, name, true));
        plugin.registerCommand("unignore", name -> new IgnoreCommand(plugin, name, false));
        plugin.registerCommand("spy", name -> new SpyCommand(plugin, name));
        plugin.registerCommand("mail", name -> new MailCommand(plugin, name));
    }

    /**
     * Counts only mails with read unset and leaves them unread; with 3 mails of which 1 is read,
     * the notice shows count 2, and nothing is sent when the count is 0.
     */
    public void onJoin(PlayerRef player, PlayerData data) {
        long unread = data.mailbox.stream().filter(m -> !m.read).count();
        if (unread > 0) {
            player.sendMessage(plugin.messages().msg("mailLoginNotify", "count", String.valueOf(unread)));
        }
    }

    // --- interne Hilfen ------------------------------------------------

    /** Zustellung einer Privatnachricht inkl. Spy und Bestätigungen. */
    void deliver(PlayerRef sender, PlayerRef target, String text) {
        // An ignored sender gets the same msgSent confirmation as a delivered message, but the
        // target receives nothing, lastPartner stays unchanged, no spy sees it and no AFK activity
        // is recorded.
        if (isIgnoredBy(sender, target)) {
            // Sender nicht informieren, dass er ignoriert ist
            sender.sendMessage(plugin.messages().msg("msgSent", "player", target.getUsername(), "message", text));
            return;
        }
        plugin.afkModule().activity(sender);
        sender.sendMessage(plugin.messages().msg("msgSent", "player", target.getUsername(), "message", text));
        target.sendMessage(plugin.messages().msg("msgReceived", "player", sender.getUsername(), "message", text));
        // Both directions are stored so either player can /reply; each new message overwrites the
        // earlier partner of both players.
        lastPartner.put(sender.getUuid(), target.getUuid());
        lastPartner.put(target.getUuid(), sender.getUuid());

        for (PlayerRef spy : Universe.get().getPlayers()) {
            // Sender and target are skipped so neither receives a spy copy of their own
            // conversation.
            if (spy.getUuid().equals(sender.getUuid()) || spy.getUuid().equals(target.getUuid())) continue;
            // getIfExists is used so players without loaded data are skipped; a spy copy needs
            // both the socialSpy flag and op status at the moment of delivery.
            PlayerData sd = plugin.players().getIfExists(spy.getUuid());
            if (sd != null && sd.socialSpy && plugin.isOp(spy.getUuid())) {
                spy.sendMessage(plugin.messages().msg("spyFormat",
                    "from", sender.getUsername(), "to", target.getUsername(), "message", text));
            }
        }
    }

    /** Prüft ignore-Liste des Empfängers; liefert true, wenn der Sender ignoriert wird. */
    private boolean isIgnoredBy(PlayerRef sender, PlayerRef recipient) {
        // The recipient's ignore entries are UUID strings, so the sender's UUID is converted
        // before the lookup; an op sender is never treated as ignored.
        return plugin.players().get(recipient.getUuid()).ignored.contains(sender.getUuid().toString())
            && !plugin.isOp(sender.getUuid()); // OPs können nicht ignoriert werden
    }

    // --- Commands ------------------------------------------------------

    public static class MsgCommand extends EssCommand {
        private final MsgModule module;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<String> textArg;

        public MsgCommand(FenmenexEssentials plugin, MsgModule module, String name) {
            super(plugin, "msg", name, "Send a private message");
            this.module = module;
            this.playerArg = withRequiredArg("player", "Recipient", ArgTypes.STRING);
            // The message is a greedy argument after the player name, so it takes the rest of the
            // line, spaces included.
            this.textArg = withRequiredArg("message", "Message", ArgTypes.GREEDY_STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            String name = ctx.get(playerArg);
            // Only online players are found, matched by exact username ignoring case.
            PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) {
                ctx.sendMessage(plugin.messages().msg("playerNotFound", "player", name));
                return;
            }
            // Messaging oneself is rejected here, before deliver is called.
            if (target.getUuid().equals(player.getUuid())) {
                ctx.sendMessage(plugin.messages().msg("msgSelf"));
                return;
            }
            // The text is stripped once here, so the sender, the target and any spies all get the
            // same stripped text.
            module.deliver(player, target, Fmt.strip(ctx.get(textArg)));
        }
    }

    public static class ReplyCommand extends EssCommand {
        private final MsgModule module;
        private final RequiredArg<String> textArg;

        public ReplyCommand(FenmenexEssentials plugin, MsgModule module, String name) {
            super(plugin, "reply", name, "Reply to the last private message");
            this.module = module;
            this.textArg = withRequiredArg("message", "Message", ArgTypes.GREEDY_STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            // With no recorded partner, or a partner for whom getPlayer yields null, the reply
            // ends with replyNoTarget.
            UUID lastId = module.lastPartner.get(player.getUuid());
            PlayerRef target = lastId != null ? Universe.get().getPlayer(lastId) : null;
            if (target == null) {
                ctx.sendMessage(plugin.messages().msg("replyNoTarget"));
                return;
            }
            module.deliver(player, target, Fmt.strip(ctx.get(textArg)));
        }
    }

    public static class IgnoreCommand extends EssCommand {
        private final boolean ignore;
        private final RequiredArg<String> playerArg;

        public IgnoreCommand(FenmenexEssentials plugin, String name, boolean ignore) {
            // The flag selects the command key, the description and the argument hint, so one
            // class serves both /ignore and /unignore.
            super(plugin, ignore ? "ignore" : "unignore", name,
                ignore ? "Ignore a player's chat and messages ('list' to show)"
                       : "Stop ignoring a player ('all' for everyone)");
            this.ignore = ignore;
            this.playerArg = withRequiredArg("player", ignore ? "Player or 'list'" : "Player or 'all'", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            String input = ctx.get(playerArg);
            PlayerData self = plugin.players().get(player.getUuid());

            // /unignore all — alle Ignorierungen leeren
            if (!ignore && "all".equalsIgnoreCase(input)) {
                self.ignored.clear();
                plugin.players().markDirty(player.getUuid());
                ctx.sendMessage(plugin.messages().msg("ignoreRemoved", "player", "everyone"));
                return;
            }

            // /ignore list — alle aktuell ignorierten Spieler anzeigen
            if (ignore && "list".equalsIgnoreCase(input)) {
                if (self.ignored.isEmpty()) {
                    ctx.sendMessage(plugin.messages().msg("ignoreListEmpty"));
                    return;
                }
                ctx.sendMessage(plugin.messages().msg("ignoreListHeader"));
                // Entries that do not parse as a UUID are skipped silently; for valid ones the
                // known name is shown, or the raw id when none is known.
                for (String id : self.ignored) {
                    try {
                        UUID uuid = UUID.fromString(id);
                        String name = plugin.players().knownName(uuid);
                        ctx.sendMessage(Message.raw(" - " + (name != null ? name : id)));
                    } catch (Exception ignored) {}
                }
                return;
            }

            // A null result ends the command with no further message from this method.
            UUID targetId = InfoModule.resolveAny(plugin, ctx, input);
            if (targetId == null) {
                return;
            }
            if (targetId.equals(player.getUuid())) {
                ctx.sendMessage(plugin.messages().msg("ignoreSelf"));
                return;
            }
            // The stored name is preferred, and the typed input is shown when no name is known.
            String shownName = plugin.players().knownName(targetId);
            if (shownName == null) {
                shownName = input;
            }

            if (ignore) {
                // A false result from add is reported as already ignored and returns before
                // markDirty, so nothing is saved.
                if (!self.ignored.add(targetId.toString())) {
                    ctx.sendMessage(plugin.messages().msg("ignoreAlready", "player", shownName));
                    return;
                }
                ctx.sendMessage(plugin.messages().msg("ignoreAdded", "player", shownName));
            } else {
                if (!self.ignored.remove(targetId.toString())) {
                    ctx.sendMessage(plugin.messages().msg("ignoreNotIgnored", "player", shownName));
                    return;
                }
                ctx.sendMessage(plugin.messages().msg("ignoreRemoved", "player", shownName));
            }
            // Reached only after an entry was actually added or removed.
            plugin.players().markDirty(player.getUuid());
        }
    }

    public static class SpyCommand extends EssCommand {
        public SpyCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "spy", name, "Toggle social spy (see private messages)");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            PlayerData self = plugin.players().get(player.getUuid());
            // Any player may toggle the flag, but deliver forwards spy copies only to ops.
            self.socialSpy = !self.socialSpy;
            plugin.players().markDirty(player.getUuid());
            ctx.sendMessage(plugin.messages().msg(self.socialSpy ? "spyEnabled" : "spyDisabled"));
        }
    }

    public static class MailCommand extends EssCommand {
        private final RequiredArg<String> actionArg;

        public MailCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "mail", name, "Mailbox: send <player> <text> | read | list | clear | delete <nr>");
            this.actionArg = withRequiredArg("action", "send/read/list/clear/delete", ArgTypes.STRING);
            // The bare form /mail <action> runs MailCommand with an empty rest, and the variant
            // takes the action plus a greedy rest for send and delete.
            addUsageVariant(new MailArgsCommand(plugin));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            // The action is lowercased so the switch in doMail matches it regardless of case.
            doMail(plugin, ctx, player, ctx.get(actionArg).toLowerCase(), "");
        }
    }

    public static class MailArgsCommand extends EssCommand {
        private final RequiredArg<String> actionArg;
        private final RequiredArg<String> restArg;

        public MailArgsCommand(FenmenexEssentials plugin) {
            super(plugin, "mail", "Mailbox actions with arguments");
            this.actionArg = withRequiredArg("action", "send/read/list/clear/delete", ArgTypes.STRING);
            this.restArg = withRequiredArg("rest", "Arguments", ArgTypes.GREEDY_STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            // Trimming removes spaces at the ends of the rest, so the send branch can split at the
            // first space.
            doMail(plugin, ctx, player, ctx.get(actionArg).toLowerCase(), ctx.get(restArg).trim());
        }
    }

    static void doMail(FenmenexEssentials plugin, CommandContext ctx, PlayerRef player, String action, String rest) {
        PlayerData self = plugin.players().get(player.getUuid());
        switch (action) {
            case "send" -> {
                // The first space separates name and text: "Steve hello there" gives sep 5, name
                // "Steve" and text "hello there"; a rest with no space gives -1 and the usage
                // line.
                int sep = rest.indexOf(' ');
                if (sep <= 0) {
                    ctx.sendMessage(Message.raw("/" + plugin.cmdName("mail") + " send <player> <text>"));
                    return;
                }
                String name = rest.substring(0, sep);
                String text = Fmt.strip(rest.substring(sep + 1).trim());
                if (text.length() > MAIL_MAX_LENGTH) {
                    ctx.sendMessage(plugin.messages().msg("mailTooLong", "max", String.valueOf(MAIL_MAX_LENGTH)));
                    return;
                }
                UUID targetId = InfoModule.resolveAny(plugin, ctx, name);
                if (targetId == null) {
                    return;
                }
                // The mailbox belongs to the recipient, so the limit and markDirty apply to the
                // target's data, not the sender's.
                PlayerData target = plugin.players().get(targetId);
                if (target.mailbox.size() >= MAILBOX_LIMIT) {
                    ctx.sendMessage(plugin.messages().msg("mailBoxFull", "player", name));
                    return;
                }
                PlayerData.Mail m = new PlayerData.Mail();
                // The sender's username at send time is stored, so a later name change does not
                // alter existing mails.
                m.from = player.getUsername();
                m.time = System.currentTimeMillis();
                m.text = text;
                target.mailbox.add(m);
                plugin.players().markDirty(targetId);
                String shownName = plugin.players().knownName(targetId);
                ctx.sendMessage(plugin.messages().msg("mailSent", "player", shownName != null ? shownName : name));
                // Online recipients get an immediate notice, and offline ones learn of new mail
                // through onJoin.
                PlayerRef online = Universe.get().getPlayer(targetId);
                if (online != null) {
                    online.sendMessage(plugin.messages().msg("mailReceivedNotify"));
                }
            }
            case "read" -> {
                if (self.mailbox.isEmpty()) {
                    ctx.sendMessage(plugin.messages().msg("mailEmpty"));
                    return;
                }
                // Numbering starts at 1 and follows mailbox order, the same numbers delete
                // expects.
                int i = 0;
                for (PlayerData.Mail m : self.mailbox) {
                    i++;
                    ctx.sendMessage(plugin.messages().msg("mailReadEntry",
                        "index", String.valueOf(i), "from", m.from,
                        "ago", InfoModule.duration((System.currentTimeMillis() - m.time) / 1000L),
                        "message", m.text));
                    // Every listed mail is marked read, and markDirty is called once after the
                    // loop.
                    m.read = true;
                }
                plugin.players().markDirty(player.getUuid());
            }
            case "list" -> {
                if (self.mailbox.isEmpty()) {
                    ctx.sendMessage(plugin.messages().msg("mailEmpty"));
                    return;
                }
                ctx.sendMessage(plugin.messages().msg("mailListHeader", "count", String.valueOf(self.mailbox.size())));
                int i = 0;
                for (PlayerData.Mail m : self.mailbox) {
                    i++;
                    // Texts longer than 30 characters are cut: a 45-character text shows its first
                    // 30 characters followed by "...".
                    String preview = m.text.length() > 30 ? m.text.substring(0, 30) + "..." : m.text;
                    ctx.sendMessage(plugin.messages().msg("mailListEntry",
                        "index", String.valueOf(i),
                        "unread", m.read ? "" : plugin.messages().raw("mailUnreadTag"),
                        "from", m.from,
                        "ago", InfoModule.duration((System.currentTimeMillis() - m.time) / 1000L),
                        "preview", preview));
                }
            }
            case "clear" -> {
                self.mailbox.clear();
                plugin.players().markDirty(player.getUuid());
                ctx.sendMessage(plugin.messages().msg("mailCleared"));
            }
            // "del" is an alias; called through MailCommand the rest is empty, parsing fails, and
            // mailNotFound shows an empty index.
            case "delete", "del" -> {
                int index;
                try {
                    index = Integer.parseInt(rest);
                } catch (NumberFormatException e) {
                    ctx.sendMessage(plugin.messages().msg("mailNotFound", "index", rest));
                    return;
                }
                // Accepts 1 to the mailbox size; 0, negative numbers and numbers past the end are
                // all reported as not found.
                if (index < 1 || index > self.mailbox.size()) {
                    ctx.sendMessage(plugin.messages().msg("mailNotFound", "index", String.valueOf(index)));
                    return;
                }
                // The 1-based number is converted to a list index; later mails shift down one
                // place, so numbers from an earlier list no longer match.
                self.mailbox.remove(index - 1);
                plugin.players().markDirty(player.getUuid());
                ctx.sendMessage(plugin.messages().msg("mailDeleted", "index", String.valueOf(index)));
            }
            // Unknown actions print the usage line built from the configured mail command name.
            default -> ctx.sendMessage(Message.raw("/" + plugin.cmdName("mail")
                + " send <player> <text> | read | list | clear | delete <nr>"));
        }
    }

}
