/*
 * Keeps per-world spawn points, a pinned server world and a first-join spawn in one SpawnData
 * object that is read from and written back to spawns.json. The constructor loads the file at
 * once, and register() hands the plugin one factory per command; each command holds the module and
 * either calls doSetSpawn or doSpawn or edits the shared data directly, then calls save(). Map
 * keys are lowercased world names, while each Loc keeps the world name as the server reported it.
 * No movement happens here: doSpawn picks a Loc and passes it to the plugin's teleport service
 * under the "spawns" tuning key.
 */
package de.fenmenex.essentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

import javax.annotation.Nullable;

/**
 * Spawns & first-join module.
 *
 * Spawn points are stored in spawns.json. The server spawn is the spawn point
 * of the server's world:
 *   /setserverspawn    — set a spawn in the current world AND pin it as the
 *                        server spawn
 *   /setspawn          — set the spawn of the world you are in
 *   /spawns            — go to YOUR current world's spawn, or the server spawn
 *                        if that world has none
 *   /spawns <world>    — go to another world's spawn point
 *   /spawns list       — list all world spawns
 *   /delspawn          — delete a world's spawn point
 *   /setfirstjoinspawn — where first-time players appear
 *   /delfirstjoinspawn — remove the first-join spawn
 */
public class SpawnsModule {

    private final FenmenexEssentials plugin;
    private final Path file;
    /**
     * Pretty printing keeps the file readable by hand, and with HTML escaping off, characters such
     * as < or & in world names are written as they are rather than as unicode escapes.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Shared by every command of this module; reload swaps in a whole new object, and the
     * SpawnData defaults keep worldSpawns and serverWorld non-null before any file is read.
     */
    private SpawnData data = new SpawnData();

    public SpawnsModule(FenmenexEssentials plugin, Path dataDir) {
        this.plugin = plugin;
        this.file = dataDir.resolve("spawns.json");
        // Runs before register(), so the commands see the file's contents from their first use;
        // with no file, the empty defaults stay in place.
        reload();
    }

    /**
     * Re-reads spawns.json. A missing file or a parse error keeps the current in-memory data as it
     * is, and a file that fails to read or parse is set aside so the next save cannot write over
     * it. The data is only replaced when a non-null object is loaded.
     */
    public void reload() {
        try {
            if (!Files.exists(file)) {
                return;
            }
            String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // Gson returns null for an empty file, and the check below then leaves the current
            // data untouched.
            SpawnData loaded = gson.fromJson(json, SpawnData.class);
            if (loaded != null) {
                // A field written as JSON null comes back null; restoring the defaults keeps the
                // rest of the module free of null checks on these two fields.
                if (loaded.worldSpawns == null) {
                    loaded.worldSpawns = new LinkedHashMap<>();
                }
                if (loaded.serverWorld == null) {
                    loaded.serverWorld = "";
                }
                data = loaded;
            }
        } catch (Exception e) {
            plugin.setAside(file, e);
        }
    }

    /**
     * Writes the whole state each time. Write errors are only logged, so memory can hold changes
     * the file does not.
     */
    private synchronized void save() {
        try {
            Files.write(file, gson.toJson(data).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.log("Could not save spawns.json: " + e);
        }
    }

    /** Server spawn = the spawn point of the server's world. Null if unset. */
    @Nullable
    public Loc serverSpawn() {
        // An empty serverWorld means none is pinned; a pinned world whose entry was removed also
        // yields null.
        if (!data.serverWorld.isEmpty()) {
            Loc world = data.worldSpawns.get(data.serverWorld);
            if (world != null) {
                return world;
            }
        }
        return null;
    }

    /** Where first-time players appear. Null if unset. */
    @Nullable
    public Loc firstJoinSpawn() {
        return data.firstJoinSpawn;
    }

    /**
     * The plugin calls each factory with a command name, which is passed on to the command's
     * constructor.
     */
    public void register() {
        plugin.registerCommand("spawns", name -> new SpawnsCommand(plugin, this, name));
        plugin.registerCommand("setspawn", name -> new SetSpawnCommand(plugin, this, name));
        plugin.registerCommand("setserverspawn", name -> new SetServerSpawnCommand(plugin, this, name));
        plugin.registerCommand("delspawn", name -> new DelSpawnCommand(plugin, this, name));
        plugin.registerCommand("setfirstjoinspawn", name -> new SetFirstJoinSpawnCommand(plugin, this, name));
        plugin.registerCommand("delfirstjoinspawn", name -> new DelFirstJoinSpawnCommand(plugin, this, name));
    }

    // ---------------- actions ----------------

    void doSetSpawn(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                    PlayerRef p, World world, boolean serverSpawn) {
        // Without a transform the player's position is unknown, so nothing is stored or saved.
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) {
            ctx.sendMessage(plugin.messages().msg("positionUnknown"));
            return;
        }
        // The key is lowercased so lookups ignore case: a world reported as "Lobby" is stored
        // under "lobby", while the Loc keeps "Lobby" for the later world lookup by name.
        String key = world.getName().toLowerCase();
        Loc loc = Loc.of(world.getName(), tc);
        // Overwrites any earlier spawn for the same world.
        data.worldSpawns.put(key, loc);
        // Example: the first /setspawn in world "Mines" while serverWorld is "" also sets
        // serverWorld to "mines", yet the player still gets the world-spawn message.
        if (serverSpawn || data.serverWorld.isEmpty()) {
            // With no server world set, this spawn becomes the server spawn.
            data.serverWorld = key;
        }
        // Saved before replying, so the reply follows the write attempt; a failed write is only
        // logged.
        save();
        if (serverSpawn) {
            ctx.sendMessage(plugin.messages().msg("spawnSetServer",
                    "world", world.getName(), "coords", loc.coords()));
        } else {
            ctx.sendMessage(plugin.messages().msg("spawnSetWorld",
                    "world", world.getName(), "coords", loc.coords()));
        }
    }

    /**
     * targetWorld is null when /spawns has no argument, and "list" in any case selects the
     * listing, so a world named "list" cannot be reached by name here.
     */
    void doSpawn(CommandContext ctx, PlayerRef p, World world, @Nullable String targetWorld) {
        // /spawns list
        if ("list".equalsIgnoreCase(targetWorld)) {
            if (data.worldSpawns.isEmpty()) {
                ctx.sendMessage(plugin.messages().msg("spawnNoSpawnAnywhere"));
                return;
            }
            ctx.sendMessage(plugin.messages().msg("spawnListHeader",
                    "count", String.valueOf(data.worldSpawns.size())));
            // worldSpawns is a LinkedHashMap, so entries appear in the order they were first
            // added, and the server tag is shown only next to the key that equals serverWorld.
            for (Map.Entry<String, Loc> e : data.worldSpawns.entrySet()) {
                ctx.sendMessage(plugin.messages().msg("spawnListEntryWorld",
                        "world", e.getKey(), "coords", e.getValue().coords(),
                        "server", e.getKey().equals(data.serverWorld) ? plugin.messages().raw("spawnServerTag") : ""));
            }
            return;
        }
        Loc loc;
        if (targetWorld == null) {
            // No argument = spawn point of YOUR current world; no world-specific
            // point → fall back to the server spawn.
            loc = data.worldSpawns.get(world.getName().toLowerCase());
            if (loc == null) {
                loc = serverSpawn();
            }
            if (loc == null) {
                ctx.sendMessage(plugin.messages().msg("spawnNoSpawnAnywhere"));
                return;
            }
        } else {
            // Explicit world = that world's spawn point (an explicit name
            // never silently falls back to the server spawn).
            loc = data.worldSpawns.get(targetWorld.toLowerCase());
            if (loc == null) {
                ctx.sendMessage(plugin.messages().msg("spawnWorldNotFound", "world", targetWorld));
                return;
            }
        }
        // The lambda needs an effectively final copy; the target is fixed now, even if a warmup
        // delays the move.
        final Loc target = loc;
        plugin.tp().gateTeleport(p, "spawns", (ref, store, w) -> {
            // teleport returns false and sends its own message when the target world is missing,
            // so success is only reported after a real move.
            if (plugin.tp().teleport(ref, store, w, p, target)) {
                p.sendMessage(plugin.messages().msg("spawnTeleportedWorld", "world", target.world));
            }
        });
    }

    // ---------------- /spawns ----------------

    public static class SpawnsCommand extends EssCommand {
        private final SpawnsModule module;

        public SpawnsCommand(FenmenexEssentials plugin, SpawnsModule module, String name) {
            super(plugin, "spawns", name,
                    "Teleport to your world's spawn: /" + name + " [world|list]");
            this.module = module;
            // The named variant takes the form with a required argument; when no argument is
            // given, this command's exec runs and passes null.
            addUsageVariant(new SpawnsNamedCommand(plugin, module));
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef p, World world) {
            module.doSpawn(ctx, p, world, null);
        }
    }

    public static class SpawnsNamedCommand extends EssCommand {
        private final SpawnsModule module;
        private final RequiredArg<String> nameArg;

        public SpawnsNamedCommand(FenmenexEssentials plugin, SpawnsModule module) {
            // No alias name is taken here; the variant is attached to the parent /spawns command.
            super(plugin, "spawns", "Teleport to a world's spawn ('list' shows all)");
            this.module = module;
            // Read as a plain string, so both world names and the word "list" arrive unchanged and
            // doSpawn decides which it is.
            nameArg = withRequiredArg("world", "World name or 'list'", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef p, World world) {
            module.doSpawn(ctx, p, world, ctx.get(nameArg));
        }
    }

    // ---------------- /setspawn ----------------

    public static class SetSpawnCommand extends EssCommand {
        private final SpawnsModule module;

        public SetSpawnCommand(FenmenexEssentials plugin, SpawnsModule module, String name) {
            super(plugin, "setspawn", name, "Set the spawn of the world you are in");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef p, World world) {
            module.doSetSpawn(ctx, store, ref, p, world, false);
        }
    }

    // ---------------- /setserverspawn ----------------

    public static class SetServerSpawnCommand extends EssCommand {
        private final SpawnsModule module;

        public SetServerSpawnCommand(FenmenexEssentials plugin, SpawnsModule module, String name) {
            super(plugin, "setserverspawn", name, "Set the server spawn (also this world's spawn)");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef p, World world) {
            module.doSetSpawn(ctx, store, ref, p, world, true);
        }
    }

    // ---------------- /delspawn ----------------

    public static class DelSpawnCommand extends EssCommand {
        private final SpawnsModule module;
        private final RequiredArg<String> nameArg;

        public DelSpawnCommand(FenmenexEssentials plugin, SpawnsModule module, String name) {
            super(plugin, "delspawn", name, "Delete a world's spawn point");
            this.module = module;
            nameArg = withRequiredArg("world", "World name", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef p, World world) {
            String name = ctx.get(nameArg);
            // Matched against the lowercased key, so "/delspawn LOBBY" removes the spawn saved
            // from world "Lobby".
            String key = name.toLowerCase();
            if (module.data.worldSpawns.remove(key) != null) {
                // Removing the pinned world's spawn also unpins it, so serverSpawn() returns null
                // and the next doSetSpawn in any world becomes the server spawn.
                if (module.data.serverWorld.equals(key)) {
                    module.data.serverWorld = "";
                }
                // Only a successful removal writes the file; an unknown name changes nothing.
                module.save();
                ctx.sendMessage(plugin.messages().msg("spawnDeletedWorld", "world", name));
            } else {
                // The message shows the name as typed, not the lowercased key.
                ctx.sendMessage(plugin.messages().msg("spawnWorldNotFound", "world", name));
            }
        }
    }

    // ---------------- /setfirstjoinspawn ----------------

    public static class SetFirstJoinSpawnCommand extends EssCommand {
        private final SpawnsModule module;

        public SetFirstJoinSpawnCommand(FenmenexEssentials plugin, SpawnsModule module, String name) {
            super(plugin, "setfirstjoinspawn", name, "Set the spawn for first-time players");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef p, World world) {
            // Same position check as doSetSpawn: with no transform the previous first-join spawn
            // stays.
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                ctx.sendMessage(plugin.messages().msg("positionUnknown"));
                return;
            }
            // Replaces any earlier first-join spawn; it is kept outside worldSpawns, so /spawns
            // list and serverSpawn() never see it.
            module.data.firstJoinSpawn = Loc.of(world.getName(), tc);
            module.save();
            ctx.sendMessage(plugin.messages().msg("firstJoinSpawnSet",
                    "coords", module.data.firstJoinSpawn.coords()));
        }
    }

    // ---------------- /delfirstjoinspawn ----------------

    public static class DelFirstJoinSpawnCommand extends EssCommand {
        private final SpawnsModule module;

        public DelFirstJoinSpawnCommand(FenmenexEssentials plugin, SpawnsModule module, String name) {
            super(plugin, "delfirstjoinspawn", name, "Remove the first-join spawn");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef p, World world) {
            // Reports instead of saving when nothing is set, so the file is not rewritten for a
            // no-op.
            if (module.data.firstJoinSpawn == null) {
                ctx.sendMessage(plugin.messages().msg("firstJoinSpawnNotSet"));
                return;
            }
            module.data.firstJoinSpawn = null;
            module.save();
            ctx.sendMessage(plugin.messages().msg("firstJoinSpawnDeleted"));
        }
    }

    /**
     * The exact shape stored in spawns.json: Gson reads and writes these public fields by name, so
     * renaming one breaks existing files.
     */
    public static class SpawnData {
        /**
         * An empty string, not null, marks that no server world is pinned.
         */
        public String serverWorld = "";
        /**
         * Keys are always lowercased world names; values keep the original spelling.
         */
        public Map<String, Loc> worldSpawns = new LinkedHashMap<>();
        /**
         * Null when unset; Gson skips null fields by default, so the key is then absent from the
         * file.
         */
        public Loc firstJoinSpawn;
    }
}
