/*
 * Lets each player save named positions and teleport back to them, through sethome, home, delhome
 * and homes commands registered via the plugin. The set and teleport logic sit in the static
 * doSetHome and doHome, which serve both the plain command and its named usage variant; the plain
 * forms use "home" or pick a default. Homes live in the player's PlayerData homes map keyed by
 * lower-cased name, and each change marks the player dirty so the periodic or disconnect save
 * writes it.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** Multiple named homes per player, capped by config (ops are exempt). */
public class HomesModule {

    private final FenmenexEssentials plugin;

    public HomesModule(final FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Each command goes through registerCommand, so it may be disabled in the config or registered
     * under a fallback such as "ehome".
     */
    public void register() {
        plugin.registerCommand("sethome", name -> new SetHomeCommand(plugin, name));
        plugin.registerCommand("home", name -> new HomeCommand(plugin, name));
        plugin.registerCommand("delhome", name -> new DelHomeCommand(plugin, name));
        plugin.registerCommand("homes", name -> new HomesCommand(plugin, name));
    }

    static boolean validName(final String name) {
        // Allows 1 to 24 letters, digits, underscores or hyphens: "my-base_2" passes, "my base"
        // and null fail.
        return name != null && name.matches("[A-Za-z0-9_-]{1,24}");
    }

    static void doSetHome(final FenmenexEssentials plugin, final CommandContext ctx, final Store<EntityStore> store,
                          final Ref<EntityStore> ref, final PlayerRef player, final World world, final String name) {
        if (!validName(name)) {
            ctx.sendMessage(plugin.messages().msg("homeInvalidName"));
            return;
        }
        PlayerData d = plugin.players().get(player.getUuid());
        // Stored lower-cased so "Base" and "base" are the same home; messages echo the name as
        // typed.
        String key = name.toLowerCase();
        // A negative limit is clamped to 0, which blocks non-ops from creating any home.
        int max = Math.max(0, plugin.config().homes.maxHomes);
        // Overwriting an existing name is allowed even at the limit. Example: max 3 with 3 homes,
        // /sethome base succeeds if "base" exists and is refused for a new name; ops skip the
        // check.
        if (!plugin.isOp(player.getUuid()) && !d.homes.containsKey(key) && d.homes.size() >= max) {
            ctx.sendMessage(plugin.messages().msg("homeLimitReached", "limit", String.valueOf(max)));
            return;
        }
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform nothing is saved and the player is told the position is unknown.
        if (tc == null) {
            ctx.sendMessage(plugin.messages().msg("positionUnknown"));
            return;
        }
        // The world name is stored with the coordinates, so a home can lead to another world.
        Loc loc = Loc.of(world.getName(), tc);
        d.homes.put(key, loc);
        plugin.players().markDirty(player.getUuid());
        ctx.sendMessage(plugin.messages().msg("homeSet", "name", name, "coords", loc.coords()));
    }

    static void doHome(final FenmenexEssentials plugin, final CommandContext ctx, final PlayerRef player, String name) {
        PlayerData d = plugin.players().get(player.getUuid());
        if (d.homes.isEmpty()) {
            ctx.sendMessage(plugin.messages().msg("homeNoHomes"));
            return;
        }
        if (name == null) {
            // Without a name, "home" is preferred; otherwise the first key the homes map iterates
            // is used.
            name = d.homes.containsKey("home") ? "home" : d.homes.keySet().iterator().next();
        }
        // Looked up lower-cased, so /home BASE finds "base".
        final Loc loc = d.homes.get(name.toLowerCase());
        if (loc == null) {
            ctx.sendMessage(plugin.messages().msg("homeNotFound", "name", name));
            return;
        }
        // A final copy is needed because name is reassigned above and the lambda can only capture
        // effectively final variables.
        final String shown = name;
        // The teleport and its success message run in the callback handed to gateTeleport under
        // the "home" key; the message is sent only when teleport returns true.
        plugin.tp().gateTeleport(player, "home", (pref, pstore, pworld) -> {
            if (plugin.tp().teleport(pref, pstore, pworld, player, loc)) {
                player.sendMessage(plugin.messages().msg("homeTeleported", "name", shown));
            }
        });
    }

    public static class SetHomeCommand extends EssCommand {
        public SetHomeCommand(final FenmenexEssentials plugin, final String name) {
            super(plugin, "sethome", name, "Set your default home at your current position");
            // Without an argument the home is saved as "home"; the named variant adds the name
            // form.
            addUsageVariant(new SetHomeNamedCommand(plugin));
        }

        @Override
        protected void exec(final CommandContext ctx, final Store<EntityStore> store, final Ref<EntityStore> ref,
                            final PlayerRef player, final World world) {
            doSetHome(plugin, ctx, store, ref, player, world, "home");
        }
    }

    public static class SetHomeNamedCommand extends EssCommand {
        private final RequiredArg<String> nameArg = withRequiredArg("name", "Home name", ArgTypes.STRING);

        public SetHomeNamedCommand(final FenmenexEssentials plugin) {
            super(plugin, "sethome", "Set a named home at your current position");
        }

        @Override
        protected void exec(final CommandContext ctx, final Store<EntityStore> store, final Ref<EntityStore> ref,
                            final PlayerRef player, final World world) {
            // The typed name is checked by validName inside doSetHome.
            doSetHome(plugin, ctx, store, ref, player, world, ctx.get(nameArg));
        }
    }

    public static class HomeCommand extends EssCommand {
        public HomeCommand(final FenmenexEssentials plugin, final String name) {
            super(plugin, "home", name, "Teleport to your home");
            addUsageVariant(new HomeNamedCommand(plugin));
        }

        @Override
        protected void exec(final CommandContext ctx, final Store<EntityStore> store, final Ref<EntityStore> ref,
                            final PlayerRef player, final World world) {
            doHome(plugin, ctx, player, null);
        }
    }

    public static class HomeNamedCommand extends EssCommand {
        private final RequiredArg<String> nameArg = withRequiredArg("name", "Home name", ArgTypes.STRING);

        public HomeNamedCommand(final FenmenexEssentials plugin) {
            super(plugin, "home", "Teleport to a named home");
        }

        @Override
        protected void exec(final CommandContext ctx, final Store<EntityStore> store, final Ref<EntityStore> ref,
                            final PlayerRef player, final World world) {
            doHome(plugin, ctx, player, ctx.get(nameArg));
        }
    }

    public static class DelHomeCommand extends EssCommand {
        private final RequiredArg<String> nameArg = withRequiredArg("name", "Home name", ArgTypes.STRING);

        public DelHomeCommand(final FenmenexEssentials plugin, final String name) {
            super(plugin, "delhome", name, "Delete one of your homes");
        }

        @Override
        protected void exec(final CommandContext ctx, final Store<EntityStore> store, final Ref<EntityStore> ref,
                            final PlayerRef player, final World world) {
            final String name = ctx.get(nameArg);
            PlayerData d = plugin.players().get(player.getUuid());
            // Removed by lower-cased key, matching how homes are stored; the player is marked
            // dirty only when something was removed.
            if (d.homes.remove(name.toLowerCase()) != null) {
                plugin.players().markDirty(player.getUuid());
                ctx.sendMessage(plugin.messages().msg("homeDeleted", "name", name));
            } else {
                ctx.sendMessage(plugin.messages().msg("homeNotFound", "name", name));
            }
        }
    }

    public static class HomesCommand extends EssCommand {
        public HomesCommand(final FenmenexEssentials plugin, final String name) {
            super(plugin, "homes", name, "List your homes");
        }

        @Override
        protected void exec(final CommandContext ctx, final Store<EntityStore> store, final Ref<EntityStore> ref,
                            final PlayerRef player, final World world) {
            PlayerData d = plugin.players().get(player.getUuid());
            if (d.homes.isEmpty()) {
                ctx.sendMessage(plugin.messages().msg("homeNoHomes"));
                return;
            }
            int max = Math.max(0, plugin.config().homes.maxHomes);
            ctx.sendMessage(plugin.messages().msg("homeListHeader",
                    "count", String.valueOf(d.homes.size()),
                    "limit", plugin.isOp(player.getUuid()) ? plugin.messages().raw("unlimitedTag") : String.valueOf(max)));
            // One line per home, with names shown in their stored lower-case form.
            for (Map.Entry<String, Loc> e : d.homes.entrySet()) {
                ctx.sendMessage(plugin.messages().msg("homeListEntry",
                        "name", e.getKey(), "world", e.getValue().world, "coords", e.getValue().coords()));
            }
        }
    }
}
