/*
 * Provides the root "ges" help and admin command and turns configured alias entries into
 * standalone commands that forward to another command line. Alias names come from the plugin
 * config's alias map. At startup, registerAliases turns each usable entry into an AliasCommand.
 * "/ges alias" later edits that map, saves the config and registers new entries at once. Each
 * alias runs its target through CommandManager.handleCommand as the sender who typed it, while
 * dispatchConsole runs a given line as the console. Operator-only actions (reload, alias) are
 * checked inside each subcommand, because the root command itself requires no permission.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class RootModule {

    private final FenmenexEssentials plugin;

    public RootModule(FenmenexEssentials plugin) { this.plugin = plugin; }

    public void register() {
        // The factory receives the name chosen by registerCommand, and GesCommand passes it on as
        // its own command name. That is why every help line asks plugin.cmdName("ges") instead of
        // hardcoding "ges".
        plugin.registerCommand("ges", name -> new GesCommand(plugin, name));
    }

    /** Exakte Alias-Namen als eigene Commands registrieren; kollidierende ueberspringen, nicht ueberschreiben. */
    public void registerAliases() {
        // The live registration map is used only to detect clashes, so an existing command always
        // wins over an alias of the same name.
        var reg = CommandManager.get().getCommandRegistration();
        for (var e : plugin.config().aliases.entrySet()) {
            // Keys are lowercased, so a config entry "Spawn" is registered and collision-checked
            // as "spawn".
            String name = e.getKey().toLowerCase();
            String target = e.getValue();
            // Entries with an empty name or a null or empty target are skipped silently rather
            // than logged.
            if (name.isEmpty() || target == null || target.isEmpty()) continue;
            if (reg.containsKey(name)) {
                plugin.log("Alias '" + name + "' skipped - command already exists");
                continue;
            }
            // Each alias is wrapped separately, so one failed registration is logged and the loop
            // continues with the remaining entries.
            try {
                plugin.getCommandRegistry().registerCommand(new AliasCommand(plugin, name, target));
            } catch (Exception ex) { plugin.log("Failed to register alias '" + name + "': " + ex); }
        }
    }

    /** Fuehrt einen Command als Konsole aus; Fehler werden ignoriert. */
    public static void dispatchConsole(String command) {
        try {
            // Only one leading slash is stripped, so "/heal Bob" becomes "heal Bob" before
            // dispatch.
            String cmd = command.startsWith("/") ? command.substring(1) : command;
            CommandManager.get().handleCommand(ConsoleSender.INSTANCE, cmd);
        } catch (Exception ignored) {}
    }

    /**
     * Builds the final command line from the alias target plus any extra arguments. For example,
     * target "/msg" with rest "Bob hi" becomes "msg Bob hi", and target "warps spawn" with rest
     * null stays "warps spawn". The line is then executed as the original sender, not as the
     * console.
     */
    static void runAlias(FenmenexEssentials plugin, CommandContext ctx, String target, String rest) {
        String cmd = target;
        // A null or empty rest adds nothing, so the bare alias form does not produce a trailing
        // space.
        if (rest != null && !rest.isEmpty()) cmd += " " + rest;
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        try { CommandManager.get().handleCommand(ctx.sender(), cmd); }
        catch (Exception e) { plugin.log("Alias execution failed: " + e); }
    }

    /**
     * Bare form of an alias that takes no arguments. The attached usage variant handles calls that
     * carry extra text.
     */
    public static class AliasCommand extends EssCommand {
        private final String target;
        public AliasCommand(FenmenexEssentials p, String name, String target) {
            super(p, "ges", name, "Alias for /" + target);
            this.target = target;
            addUsageVariant(new AliasArgsCommand(p, target));
        }
        @Override protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            runAlias(plugin, ctx, target, null);
        }
    }

    public static class AliasArgsCommand extends EssCommand {
        private final String target;
        private final RequiredArg<String> restArg;
        public AliasArgsCommand(FenmenexEssentials p, String target) {
            super(p, "ges", "Alias with arguments");
            this.target = target;
            // GREEDY_STRING captures everything after the alias name, so all extra words reach
            // runAlias as a single string.
            restArg = withRequiredArg("args", "Arguments", ArgTypes.GREEDY_STRING);
        }
        @Override protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            runAlias(plugin, ctx, target, ctx.get(restArg));
        }
    }

    // ----- /ges -----
    public static class GesCommand extends CommandBase {
        private final FenmenexEssentials plugin;
        public GesCommand(FenmenexEssentials plugin, String name) {
            super(name, "FenmenexEssentials admin & help");
            // Anyone may run /ges and its overview. Reload and alias management enforce operator
            // status themselves through isOp.
            this.requireNoPermission();
            this.plugin = plugin;
            addSubCommand(new ReloadCommand(plugin));
            addSubCommand(new VersionCommand(plugin));
            addSubCommand(new HelpCommand(plugin));
            addSubCommand(new AliasAdminCommand(plugin));
            addSubCommand(new CommandsCommand(plugin));
        }
        @Override protected void executeSync(@Nonnull CommandContext ctx) {
            // Uses the resolved command name so the printed hints match what players must actually
            // type if "ges" is renamed.
            String r = plugin.cmdName("ges");
            ctx.sendMessage(Message.raw("=== FenmenexEssentials v" + FenmenexEssentials.VERSION + " ==="));
            ctx.sendMessage(Message.raw("/" + r + " help - command overview"));
            ctx.sendMessage(Message.raw("/" + r + " commands - all registered command names"));
            ctx.sendMessage(Message.raw("/" + r + " reload - reload config + messages (OP)"));
            ctx.sendMessage(Message.raw("/" + r + " alias <add|del|list> - manage aliases (OP)"));
            ctx.sendMessage(Message.raw("/" + r + " version - plugin version"));
        }
    }

    public static class ReloadCommand extends EssCommand {
        public ReloadCommand(FenmenexEssentials plugin) { super(plugin, "ges", "reload", "Reload configuration and messages"); }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef pr, World world) {
            // Non-operators get the configured noPermission message and nothing is reloaded.
            if (!plugin.isOp(pr.getUuid())) { ctx.sendMessage(plugin.messages().msg("noPermission")); return; }
            plugin.reload();
            ctx.sendMessage(plugin.messages().msg("reloaded"));
        }
    }

    public static class VersionCommand extends EssCommand {
        public VersionCommand(FenmenexEssentials plugin) { super(plugin, "ges", "version", "Show the plugin version"); }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef pr, World world) {
            // The count is the number of entries in resolvedNames, not the size of the command
            // registry.
            ctx.sendMessage(Message.raw("FenmenexEssentials v" + FenmenexEssentials.VERSION + " - " + plugin.resolvedNames().size() + " commands active"));
        }
    }

    public static class CommandsCommand extends EssCommand {
        public CommandsCommand(FenmenexEssentials plugin) { super(plugin, "ges", "commands", "List all registered commands"); }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef pr, World world) {
            StringBuilder sb = new StringBuilder();
            // Keys are base command names and values are the names actually registered. When they
            // differ, the base name is added in brackets, so base "home" registered as "h" prints
            // "/h (home)".
            for (var en : plugin.resolvedNames().entrySet()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append("/").append(en.getValue());
                if (!en.getKey().equals(en.getValue())) sb.append(" (").append(en.getKey()).append(")");
            }
            ctx.sendMessage(Message.raw("Registered: " + sb));
        }
    }

    public static class HelpCommand extends EssCommand {
        public HelpCommand(FenmenexEssentials plugin) { super(plugin, "ges", "help", "Command overview"); }
        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            // Decides whether the admin line is appended at the end of the output.
            boolean op = plugin.isOp(pr.getUuid());
            ctx.sendMessage(Fmt.parse("&6==== &eFenmenexEssentials &6===="));
            help(ctx, "&eHomes&7: /" + n("sethome") + ", /" + n("home") + ", /" + n("homes") + ", /" + n("delhome"));
            help(ctx, "&eWarps&7: /" + n("warps") + " [name], /" + n("warpinfo"));
            help(ctx, "&eSpawn&7: /" + n("spawns") + " [name|list]");
            help(ctx, "&eTeleport&7: /" + n("tpa") + ", /" + n("tpahere") + ", /" + n("tpaccept") + ", /" + n("tpdeny") + ", /" + n("back"));
            help(ctx, "&eChat&7: /" + n("msg") + ", /" + n("reply") + ", /" + n("ignore") + ", /" + n("mail") + ", /" + n("me") + ", /" + n("helpop") + ", /" + n("realname"));
            help(ctx, "&eInfo&7: /" + n("list") + ", /" + n("seen") + ", /" + n("playtime") + ", /" + n("joindate") + ", /" + n("near"));
            help(ctx, "&eItems&7: /" + n("kits") + ", /" + n("trash") + ", /" + n("invsee") + " (read-only), /" + n("clearinv"));
            help(ctx, "&eMoney&7: /" + n("wallet"));
            help(ctx, "&ePerks&7: /" + n("perks") + " (GUI), /" + n("fly") + ", /" + n("speed") + ", /" + n("heal") + ", /" + n("repair"));
            help(ctx, "&eOther&7: /" + n("afk") + ", /" + n("suicide") + ", /" + n("motd") + ", /" + n("rules") + ", /" + n("discord"));
            if (op) {
                help(ctx, "&cAdmin&7: /" + n("setwarp") + ", /" + n("delwarp") + ", /" + n("setspawn") + ", /" + n("setserverspawn") + ", /" + n("delspawn") + ", /" + n("setfirstjoinspawn") + ", /" + n("vanish") + ", /" + n("tphere") + ", /" + n("tpto") + ", /" + n("tpall") + ", /" + n("tppos") + ", /" + n("jump") + ", /" + n("top") + ", /" + n("bottom") + ", /" + n("whois") + ", /" + n("broadcast") + ", /" + n("clearchat") + ", /" + n("spy") + ", /" + n("nick") + ", /" + n("warn") + ", /" + n("warnings") + ", /" + n("ban") + ", /" + n("permban") + ", /" + n("unban") + ", /" + n("kitcreate") + ", /" + n("kitdelete") + ", /" + n("eco") + ", /" + n("baltop") + ", /" + n("ges") + " reload");
            }
        }
        /**
         * Maps each base name to its configured name, so the help text follows any renames.
         */
        private String n(String b) { return plugin.cmdName(b); }
        private void help(CommandContext ctx, String s) { ctx.sendMessage(Fmt.parse(s)); }
    }

    public static class AliasAdminCommand extends EssCommand {
        private final RequiredArg<String> actionArg;
        public AliasAdminCommand(FenmenexEssentials plugin) {
            super(plugin, "ges", "alias", "Manage command aliases");
            actionArg = withRequiredArg("action", "add/del/list", ArgTypes.STRING);
            addUsageVariant(new AliasAdminArgsCommand(plugin));
        }
        @Override protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            // The bare form passes an empty rest, so "add" prints its usage line and "del" looks
            // up the empty name.
            doAliasAdmin(plugin, ctx, pr, ctx.get(actionArg).toLowerCase(), "");
        }
    }

    public static class AliasAdminArgsCommand extends EssCommand {
        private final RequiredArg<String> actionArg;
        private final RequiredArg<String> restArg;
        public AliasAdminArgsCommand(FenmenexEssentials plugin) {
            super(plugin, "ges", "Manage command aliases (with arguments)");
            actionArg = withRequiredArg("action", "add/del/list", ArgTypes.STRING);
            restArg = withRequiredArg("rest", "<name> [command...]", ArgTypes.GREEDY_STRING);
        }
        @Override protected void exec(CommandContext ctx, Store<EntityStore> s, Ref<EntityStore> r, PlayerRef pr, World w) {
            // The rest is trimmed so that stray outer spaces do not become part of the alias name
            // or target.
            doAliasAdmin(plugin, ctx, pr, ctx.get(actionArg).toLowerCase(), ctx.get(restArg).trim());
        }
    }

    static void doAliasAdmin(FenmenexEssentials plugin, CommandContext ctx, PlayerRef pr, String action, String rest) {
        // The operator check covers every action, including "list".
        if (!plugin.isOp(pr.getUuid())) { ctx.sendMessage(plugin.messages().msg("noPermission")); return; }
        switch (action) {
            case "add" -> {
                // Splits at the first space into name and target, so "hw warps home" gives name
                // "hw" and target "warps home". With no space, indexOf returns -1 and the usage
                // line is shown instead.
                int sp = rest.indexOf(' ');
                if (sp <= 0) { ctx.sendMessage(Message.raw("/" + plugin.cmdName("ges") + " alias add <name> <command...>")); return; }
                String name = rest.substring(0, sp).toLowerCase();
                String target = rest.substring(sp + 1).trim();
                // New aliases may not shadow any registered command, including aliases added
                // earlier.
                if (CommandManager.get().getCommandRegistration().containsKey(name)) {
                    ctx.sendMessage(plugin.messages().msg("aliasExists", "name", name)); return;
                }
                // The config is updated and saved before registration, so if registerCommand
                // throws, the entry stays in the file and is picked up by registerAliases on the
                // next start.
                plugin.config().aliases.put(name, target);
                plugin.saveConfigFile();
                try {
                    plugin.getCommandRegistry().registerCommand(new AliasCommand(plugin, name, target));
                    ctx.sendMessage(plugin.messages().msg("aliasAdded", "name", name, "command", target));
                } catch (Exception e) {
                    ctx.sendMessage(Message.raw("Registration failed: " + e.getMessage()));
                }
            }
            case "del", "remove" -> {
                // The whole rest is taken as the name, lowercased to match how names were stored
                // by add and by registerAliases.
                String name = rest.toLowerCase();
                // Map.remove returns null when no entry existed, and that case is reported as not
                // found.
                if (plugin.config().aliases.remove(name) == null) {
                    ctx.sendMessage(plugin.messages().msg("aliasNotFound", "name", name)); return;
                }
                plugin.saveConfigFile();
                ctx.sendMessage(plugin.messages().msg("aliasRemoved", "name", name));
            }
            case "list" -> {
                var aliases = plugin.config().aliases;
                // The header shows the number of configured entries, followed by one message per
                // name/command pair.
                ctx.sendMessage(plugin.messages().msg("aliasListHeader", "count", String.valueOf(aliases.size())));
                for (var en : aliases.entrySet()) {
                    ctx.sendMessage(plugin.messages().msg("aliasListEntry", "name", en.getKey(), "command", en.getValue()));
                }
            }
            default -> ctx.sendMessage(Message.raw("/" + plugin.cmdName("ges") + " alias <add|del|list>"));
        }
    }
}
