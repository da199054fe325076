package de.fenmenex.essentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server-wide warps.
 *
 * <p>{@code /warps} lists warps and {@code /warps <name>} teleports to one;
 * {@code /setwarp <name>} creates or moves one at the caller's position;
 * {@code /delwarp <name>} removes one; {@code /warpinfo <name>} shows details.
 *
 * <p>Each warp stores the target world plus coordinates and an optional
 * {@code opOnly} flag for warps only operators should see or use.
 *
 * <p>Storage: a single {@code warps.json} file in the plugin data directory.
 */
public class WarpsModule {
    private final FenmenexEssentials plugin;
    private final Path file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Keys are always lower-cased warp names, and every lookup lower-cases its input first.
     */
    private final Map<String, Warp> warps = new ConcurrentHashMap<>();

    public WarpsModule(FenmenexEssentials plugin, Path dataDirectory) {
        this.plugin = plugin;
        this.file = dataDirectory.resolve("warps.json");
        // Warps are loaded at construction, before register() exposes any command.
        reload();
    }

    /** A saved warp. {@code creator} is stored for reference; it grants no privileges. */
    public static class Warp {
        /**
         * This is null for entries in the file that have no location. Lookups treat such warps as
         * not found.
         */
        public Loc loc;
        public String creator = "";
        public boolean opOnly;
        public String description = "";
    }

    // ------------------------------------------------------------- persistence

    public void reload() {
        // The map is cleared first, so a missing, empty or unparsable file leaves no warps rather
        // than stale ones. An unreadable file is set aside, so the next save cannot write over it.
        warps.clear();
        try {
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                Map<String, Warp> loaded = gson.fromJson(json, new TypeToken<Map<String, Warp>>() {}.getType());
                // Gson yields null for an empty document. Keys are lower-cased like every lookup.
                if (loaded != null) loaded.forEach((n, w) -> warps.put(n.toLowerCase(), w));
            }
        } catch (Exception e) { plugin.setAside(file, e); }
    }

    private void save() {
        try {
            // A LinkedHashMap snapshot is serialised rather than the live map. Write errors are
            // only logged, so the in-memory warps stay changed even if the file is not.
            Files.write(file, gson.toJson(new LinkedHashMap<>(warps)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { plugin.log("Could not save warps.json: " + e); }
    }

    // -------------------------------------------------------------------- register

    public void register() {
        plugin.registerCommand("warps", name -> new WarpsCommand(plugin, this, name));
        plugin.registerCommand("setwarp", name -> new SetWarpCommand(plugin, this, name));
        plugin.registerCommand("delwarp", name -> new DelWarpCommand(plugin, this, name));
        plugin.registerCommand("warpinfo", name -> new WarpInfoCommand(plugin, this, name));
    }

    // ------------------------------------------------------------------ /warps

    /**
     * {@code /warps} - lists the warps visible to the caller (operator-only
     * warps are shown to operators only); {@code /warps <name>} teleports to
     * that warp.
     */
    public static class WarpsCommand extends EssCommand {
        private final WarpsModule module;

        public WarpsCommand(FenmenexEssentials plugin, WarpsModule module, String name) {
            super(plugin, "warps", name, "List warps or teleport: /" + name + " <warp>");
            this.module = module;
            // /<name> <warp> → teleport variant
            addUsageVariant(new WarpGoCommand(plugin, module));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            boolean isOp = plugin.isOp(player.getUuid());
            Map<String, Warp> visible = new LinkedHashMap<>();
            // The listing is filtered into an insertion-ordered copy, so the header count matches
            // the entries shown. Warps without a location are skipped, as lookups treat them as not
            // found. The order follows the ConcurrentHashMap iteration order, not the alphabet.
            module.warps.forEach((n, w) -> { if (w.loc != null && (isOp || !w.opOnly)) visible.put(n, w); });
            if (visible.isEmpty()) {
                ctx.sendMessage(plugin.messages().msg("warpListEmpty"));
                return;
            }
            ctx.sendMessage(plugin.messages().msg("warpListHeader", "count", String.valueOf(visible.size())));
            for (Map.Entry<String, Warp> e : visible.entrySet()) {
                ctx.sendMessage(plugin.messages().msg("warpListEntry",
                        "name", e.getKey(),
                        "world", e.getValue().loc.world,
                        "coords", e.getValue().loc.coords(),
                        "opOnly", e.getValue().opOnly ? plugin.messages().raw("warpOpOnly") : ""));
            }
        }
    }

    public static class WarpGoCommand extends EssCommand {
        private final WarpsModule module;
        private final RequiredArg<String> nameArg;

        public WarpGoCommand(FenmenexEssentials plugin, WarpsModule module) {
            super(plugin, "warps", "Teleport to a warp");
            this.module = module;
            this.nameArg = withRequiredArg("warp", "Warp name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            String name = ctx.get(nameArg);
            // The lookup is case-insensitive, but messages echo the name exactly as typed.
            Warp w = module.warps.get(name.toLowerCase());
            if (w == null || w.loc == null) {
                ctx.sendMessage(plugin.messages().msg("warpNotFound", "name", name));
                return;
            }
            // Hiding op-only warps from the list does not stop someone typing the name, so access
            // is checked again here.
            if (w.opOnly && !plugin.isOp(player.getUuid())) {
                ctx.sendMessage(plugin.messages().msg("warpNoAccess"));
                return;
            }
            // The current Loc object is captured. A later /setwarp assigns a new Loc to w.loc, so
            // it does not change this destination.
            final Loc dest = w.loc;
            plugin.tp().gateTeleport(player, "warps", (ref2, store2, world2) -> {
                if (plugin.tp().teleport(ref2, store2, world2, player, dest)) {
                    // The confirmation is only sent when the teleport reports success.
                    player.sendMessage(plugin.messages().msg("warpTeleported", "name", name));
                }
            });
        }
    }

    // --------------------------------------------------------------- /setwarp

    public static class SetWarpCommand extends EssCommand {
        private final WarpsModule module;
        private final RequiredArg<String> nameArg;

        public SetWarpCommand(FenmenexEssentials plugin, WarpsModule module, String name) {
            super(plugin, "setwarp", name, "Create or move a warp");
            this.module = module;
            this.nameArg = withRequiredArg("name", "Warp name", ArgTypes.STRING);
            // /setwarp <name> op → operator-only warp
            addUsageVariant(new SetWarpFlagCommand(plugin, module));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            module.doSetWarp(ctx, store, ref, player, world, ctx.get(nameArg), /*opOnly=*/false);
        }
    }

    /** {@code /setwarp <name> <flag>} - a flag of {@code op} makes the warp operator-only. */
    public static class SetWarpFlagCommand extends EssCommand {
        private final WarpsModule module;
        private final RequiredArg<String> nameArg;
        private final RequiredArg<String> flagArg;

        public SetWarpFlagCommand(FenmenexEssentials plugin, WarpsModule module) {
            super(plugin, "setwarp", "Create a warp restricted to operators ('op')");
            this.module = module;
            this.nameArg = withRequiredArg("name", "Warp name", ArgTypes.STRING);
            this.flagArg = withRequiredArg("flag", "'op' to restrict to operators", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            // Any flag other than "op" (in any case) creates a normal warp.
            module.doSetWarp(ctx, store, ref, player, world, ctx.get(nameArg),
                    "op".equalsIgnoreCase(ctx.get(flagArg)));
        }
    }

    void doSetWarp(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                   PlayerRef player, World world, String warpName, boolean opOnly) {
        // Warp names follow the same rules and error message as home names.
        if (!HomesModule.validName(warpName)) {
            ctx.sendMessage(plugin.messages().msg("homeInvalidName"));
            return;
        }
        TransformComponent tf = store.getComponent(ref, TransformComponent.getComponentType());
        if (tf == null) {
            ctx.sendMessage(plugin.messages().msg("positionUnknown"));
            return;
        }
        // This must be checked before computeIfAbsent, because afterwards the key always exists.
        boolean update = warps.containsKey(warpName.toLowerCase());
        Warp w = warps.computeIfAbsent(warpName.toLowerCase(), k -> new Warp());
        // Moving a warp keeps its description. The creator becomes whoever set it last.
        w.loc = Loc.of(world.getName(), tf);
        w.creator = player.getUsername();
        // The flag is only ever set, never cleared. Re-setting an op-only warp without "op" keeps
        // it op-only.
        if (opOnly) w.opOnly = true;
        // The whole file is rewritten on every create or move.
        save();
        ctx.sendMessage(plugin.messages().msg(update ? "warpUpdated" : "warpCreated",
                "name", warpName, "coords", w.loc.coords()));
    }

    // --------------------------------------------------------------- /delwarp

    public static class DelWarpCommand extends EssCommand {
        private final WarpsModule module;
        private final RequiredArg<String> nameArg;

        public DelWarpCommand(FenmenexEssentials plugin, WarpsModule module, String name) {
            super(plugin, "delwarp", name, "Delete a warp");
            this.module = module;
            this.nameArg = withRequiredArg("name", "Warp name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            String name = ctx.get(nameArg);
            // Removal is case-insensitive, and the file is only rewritten when a warp was actually
            // removed.
            if (module.warps.remove(name.toLowerCase()) != null) {
                module.save();
                ctx.sendMessage(plugin.messages().msg("warpDeleted", "name", name));
            } else {
                ctx.sendMessage(plugin.messages().msg("warpNotFound", "name", name));
            }
        }
    }

    // -------------------------------------------------------------- /warpinfo

    public static class WarpInfoCommand extends EssCommand {
        private final WarpsModule module;
        private final RequiredArg<String> nameArg;

        public WarpInfoCommand(FenmenexEssentials plugin, WarpsModule module, String name) {
            super(plugin, "warpinfo", name, "Show details about a warp");
            this.module = module;
            this.nameArg = withRequiredArg("name", "Warp name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            String name = ctx.get(nameArg);
            Warp w = module.warps.get(name.toLowerCase());
            if (w == null || w.loc == null) {
                ctx.sendMessage(plugin.messages().msg("warpNotFound", "name", name));
                return;
            }
            if (w.opOnly && !plugin.isOp(player.getUuid())) {
                ctx.sendMessage(plugin.messages().msg("warpNoAccess"));
                return;
            }
            ctx.sendMessage(plugin.messages().msg("warpInfo",
                    "name", name,
                    "world", w.loc.world,
                    "coords", w.loc.coords(),
                    "creator", w.creator.isEmpty() ? "?" : w.creator,
                    "opOnly", w.opOnly ? plugin.messages().raw("warpOpOnly") : ""));
            // An explicit null description in the file stays null, hence the null check before the
            // empty check.
            if (w.description != null && !w.description.isEmpty()) {
                ctx.sendMessage(plugin.messages().msg("warpDescription", "description", w.description));
            }
        }
    }
}
