/*
 * Wires the plugin together: setup() loads config and messages, builds the shared services (player
 * data, economy, teleport helper), constructs every feature module and then registers the join,
 * chat and disconnect handlers. start() resolves the economy, registers each module's commands
 * once and schedules the background tasks; shutdown() cancels those tasks and saves all player
 * data. Modules reach shared state through the static get() and the accessor methods, and register
 * commands through registerCommand, which records the name actually used. The join and disconnect
 * handlers keep per-player session timestamps that the once-a-minute playtime tick turns into
 * credited seconds and rewards.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class FenmenexEssentials extends JavaPlugin {

    public static final String VERSION = "2.0.0";

    /**
     * Set by the constructor so modules can reach the plugin through get(); it holds the most
     * recently constructed instance and is null before that.
     */
    private static FenmenexEssentials instance;

    /**
     * reload() replaces this object, so a module that keeps its own reference to an earlier config
     * will not see reloaded values; read it through config() each time.
     */
    private EssConfig config;
    /**
     * Final, and reload() refills it in place through load(), so references handed out by
     * messages() stay current.
     */
    private final Messages messages = new Messages();

    private PlayerDataService players;
    private EconomyService economy;
    private TeleportHelper tp;

    private HomesModule homes;
    private WarpsModule warps;
    private SpawnsModule spawns;
    private TpaModule tpa;
    private BackModule backModule;
    private MovementModule movement;
    private TravelModule travel;
    private InfoModule info;
    private ChatModule chat;
    private MsgModule msg;
    private InvModule inv;
    private KitsModule kits;
    private EconomyModule economyCmds;
    private ModerationModule moderation;
    private JoinQuitModule joinQuit;
    private AfkModule afkModule;
    private VanishModule vanishModule;
    private DeathModule deathModule;
    private RootModule root;
    private PerksModule perks;
    private BalanceHudModule balanceHud;

    /**
     * Maps a command id to the name it was really registered under, in registration order. Only
     * ids whose registration succeeded appear, and resolvedNames() hands out this live map itself.
     */
    private final Map<String, String> resolvedNames = new LinkedHashMap<>();
    /**
     * Holds every repeating task started by startTasks so shutdown() can cancel them.
     */
    private final List<ScheduledFuture<?>> tasks = new ArrayList<>();

    /**
     * Makes registerAllCommands run at most once, even if start() is called again.
     */
    private boolean commandsRegistered;

    public FenmenexEssentials(@Nonnull final JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static FenmenexEssentials get() {
        return instance;
    }

    // ---- accessors used by modules ----

    public EssConfig config() {
        return config;
    }

    public Messages messages() {
        return messages;
    }

    public PlayerDataService players() {
        return players;
    }

    public EconomyService economy() {
        return economy;
    }

    public TeleportHelper tp() {
        return tp;
    }

    public SpawnsModule spawnsModule() {
        return spawns;
    }

    public TpaModule tpaModule() {
        return tpa;
    }

    public MovementModule movementModule() {
        return movement;
    }

    public BalanceHudModule balanceHud() {
        return balanceHud;
    }

    public KitsModule kitsModule() {
        return kits;
    }

    public AfkModule afkModule() {
        return afkModule;
    }

    public ModerationModule moderationModule() {
        return moderation;
    }

    public VanishModule vanishModule() {
        return vanishModule;
    }

    public ChatModule chatModule() {
        return chat;
    }

    public MsgModule msgModule() {
        return msg;
    }

    public Map<String, String> resolvedNames() {
        return resolvedNames;
    }

    // ---- helpers ----

    public void log(final String message) {
        getLogger().atInfo().log("[FenmenexEssentials] " + message);
    }

    /** Moves a data file that could not be read to NAME.broken, so that no later save writes over it. */
    public void setAside(final Path file, final Exception error) {
        final String name = file.getFileName().toString();
        try {
            // REPLACE_EXISTING lets a newer broken copy overwrite an older NAME.broken. If the
            // move itself fails, the file stays in place and only the read error is logged.
            Files.move(file, file.resolveSibling(name + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            log("Could not read " + name + " (" + error + ") - moved it to " + name + ".broken");
        } catch (final Exception e) {
            log("Could not read " + name + ": " + error);
        }
    }

    public boolean isOp(final UUID uuid) {
        // A player counts as operator when the permissions module grants the wildcard node "*".
        return PermissionsModule.get().hasPermission(uuid, "*");
    }

    /** Is this player allowed to run the command? Respects opOnly + advancedPermissions. */
    public boolean allowed(final String id, final PlayerRef player) {
        EssConfig.CommandTuning t = config.cmd(id);
        if (isOp(player.getUuid())) {
            return true; // operators always may
        }
        if (!t.opOnly) {
            return true; // open for everybody
        }
        // Reached only by non-operators on an opOnly command. Example: with opOnly true and
        // advancedPermissions false, a non-op is refused even if they hold the command's
        // permission node.
        return config.advancedPermissions && player.hasPermission("glymeraessentials.command." + id);
    }

    public String displayName(final PlayerRef player) {
        // The nickname is used only when nicknames are enabled and a non-empty one is stored; a
        // player with no stored data (null from getIfExists) falls back to the username.
        if (config.chat.showNicknames) {
            PlayerData d = players.getIfExists(player.getUuid());
            if (d != null && d.nickname != null && !d.nickname.isEmpty()) {
                return d.nickname;
            }
        }
        return player.getUsername();
    }

    public String cmdName(final String id) {
        // Gives the name players must type, e.g. "ehome" when /home was taken, or the id itself
        // for disabled or failed commands.
        return resolvedNames.getOrDefault(id, id);
    }

    // ---- lifecycle ----

    @Override
    protected void setup() {
        final Path dir = getDataDirectory();
        config = EssConfig.load(dir);
        messages.load(dir);
        players = new PlayerDataService(dir);
        economy = new EconomyService(this);
        tp = new TeleportHelper(this);

        // modules (construct everything before registering anything)
        homes = new HomesModule(this);
        warps = new WarpsModule(this, dir);
        spawns = new SpawnsModule(this, dir);
        tpa = new TpaModule(this);
        backModule = new BackModule(this);
        movement = new MovementModule(this);
        travel = new TravelModule(this);
        info = new InfoModule(this);
        chat = new ChatModule(this);
        msg = new MsgModule(this);
        inv = new InvModule(this);
        kits = new KitsModule(this, dir);
        economyCmds = new EconomyModule(this);
        moderation = new ModerationModule(this);
        // Bans are loaded here, before the join handler is registered below, so checkBanAtJoin has
        // them for the first join event.
        moderation.loadBans(dir);
        joinQuit = new JoinQuitModule(this);
        afkModule = new AfkModule(this);
        vanishModule = new VanishModule(this);
        deathModule = new DeathModule(this);
        root = new RootModule(this);
        perks = new PerksModule(this);
        balanceHud = new BalanceHudModule(this);

        // ---- events ----
        getEventRegistry().registerGlobal(AddPlayerToWorldEvent.class, this::onPlayerJoin);
        getEventRegistry().registerGlobal(PlayerChatEvent.class, chat::onChat);
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);

        // ---- ECS systems / packet filters ----
        deathModule.registerSystems();
        joinQuit.registerPacketFilter();
    }

    @Override
    protected void start() {
        economy.resolve();
        registerAllCommands();
        startTasks();
    }

    @Override
    protected void shutdown() {
        for (ScheduledFuture<?> t : tasks) {
            try {
                // cancel(false) lets a run already in progress finish instead of interrupting it;
                // each failure is swallowed so the remaining tasks are still cancelled and the
                // final save still runs.
                t.cancel(false);
            } catch (final Exception ignored) {
            }
        }
        tasks.clear();
        try {
            // Saves all player data, not only the records marked dirty.
            players.saveAll();
        } catch (final Exception ignored) {
        }
    }

    // ---- command plumbing ----

    /**
     * Register a command unless it was disabled; falls back to an "e"-prefixed name
     * if another plugin owns the base name.
     */
    public void registerCommand(final String id, final Function<String, AbstractCommand> factory) {
        EssConfig.CommandTuning t = config.cmd(id);
        if (!t.enabled) {
            return;
        }
        // A null or empty configured name falls back to the id.
        String name = (t.name == null || t.name.isEmpty()) ? id : t.name;
        final Map<String, ?> reg = CommandManager.get().getCommandRegistration();
        // The registry is checked by lower-cased name. Example: for id "home", if "home" is taken,
        // "ehome" is tried; if that is taken too, the command is skipped and nothing is recorded.
        if (reg.containsKey(name.toLowerCase())) {
            final String alt = "e" + name;
            if (reg.containsKey(alt.toLowerCase())) {
                log("Command /" + name + " AND fallback /" + alt + " already taken - skipping '" + id + "'");
                return;
            }
            log("Command /" + name + " is taken by another plugin - registering /" + alt + " instead");
            name = alt;
        }
        try {
            getCommandRegistry().registerCommand(factory.apply(name));
            // Recorded only after registration succeeds, so cmdName never returns a name that
            // failed to register.
            resolvedNames.put(id, name);
        } catch (final Exception e) {
            log("Failed to register command '" + id + "': " + e);
        }
    }

    private void registerAllCommands() {
        if (commandsRegistered) {
            return;
        }
        commandsRegistered = true;
        homes.register();
        warps.register();
        spawns.register();
        tpa.register();
        backModule.register();
        movement.register();
        travel.register();
        info.register();
        chat.register();
        msg.register();
        inv.register();
        kits.register();
        economyCmds.register();
        moderation.register();
        moderation.registerAccessProvider();
        joinQuit.register();
        afkModule.register();
        vanishModule.register();
        perks.register();
        root.register();
        root.registerAliases();
    }

    // ---- event handlers ----

    private void onPlayerJoin(final AddPlayerToWorldEvent event) {
        try {
            // The event carries an entity holder; a holder without a PlayerRef component is
            // ignored.
            final PlayerRef ref = event.getHolder().getComponent(PlayerRef.getComponentType());
            if (ref == null) {
                return;
            }
            final UUID uuid = ref.getUuid();
            final PlayerData d = players.get(uuid);
            // stop here if the ban check rejects the player
            if (moderation.checkBanAtJoin(ref, d)) {
                return;
            }
            // a session only starts when none is running; later world placements of the
            // same player keep the existing session
            final boolean firstJoin = d.firstJoin == 0L;
            final boolean freshSession = d.sessionStart == 0L;
            if (firstJoin) {
                d.firstJoin = System.currentTimeMillis();
                // The starting balance is applied only once per player, on the very first join.
                economy.applyStartingBalance(uuid);
            }
            d.lastSeen = System.currentTimeMillis();
            d.lastActivity = System.currentTimeMillis();
            if (freshSession) {
                d.sessionStart = System.currentTimeMillis();
                // Starting the credit at the session start makes the first playtime tick count
                // seconds from the moment of joining.
                d.lastPlaytimeCredit = d.sessionStart;
            }
            players.touchName(uuid, ref.getUsername());
            // Marked dirty so the periodic save or the disconnect save writes the new timestamps
            // and name.
            players.markDirty(uuid);

            joinQuit.onJoin(event, ref, d, firstJoin, freshSession);
            vanishModule.onJoin(ref, d, event);
            movement.onJoin(ref, d); // runs on every world placement

            if (freshSession) {
                msg.onJoin(ref, d);
            }

            // show the balance HUD once the new session has settled
            if (freshSession) {
                // Delayed by 3 seconds and checked with isValid() because the player may have left
                // in the meantime. This one-shot task is not kept in tasks, so shutdown() does not
                // cancel it.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    try {
                        if (ref.isValid()) {
                            balanceHud.onJoin(ref);
                        }
                    } catch (final Exception ignored) {
                    }
                }, 3, TimeUnit.SECONDS);
            }
        } catch (final Exception e) {
            // Any failure is logged and kept from leaving the handler, so one module's error does
            // not escape into event dispatch.
            log("join handling failed: " + e);
        }
    }

    private void onPlayerDisconnect(final PlayerDisconnectEvent event) {
        try {
            final PlayerRef ref = event.getPlayerRef();
            if (ref == null) {
                return;
            }
            final UUID uuid = ref.getUuid();
            final PlayerData d = players.get(uuid);
            d.lastSeen = System.currentTimeMillis();
            if (d.lastPlaytimeCredit > 0L) { // catch the tail between ticks and this moment
                // Example: last credit 42.7 s ago adds 42 s; integer division drops the fraction,
                // and Math.max keeps a backward clock jump from subtracting time.
                d.playtimeSeconds += Math.max(0L, (System.currentTimeMillis() - d.lastPlaytimeCredit) / 1000L);
            }
            // Zeroing both marks the session as ended, so the next join starts a fresh session and
            // credit.
            d.sessionStart = 0L;
            d.lastPlaytimeCredit = 0L;
            players.markDirty(uuid);
            joinQuit.onQuit(ref, d);
            tpa.onQuit(uuid);
            balanceHud.onQuit(uuid);
            // Written at once instead of waiting for the periodic save.
            players.saveDirty(); // persist right away
        } catch (final Exception e) {
            log("quit handling failed: " + e);
        }
    }

    // ---- background tasks ----

    private void startTasks() {
        // periodic save
        final int saveEvery = Math.max(15, config.autoSaveSeconds);
        tasks.add(HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                players.saveDirty();
            } catch (final Exception ignored) {
            }
        }, saveEvery, saveEvery, TimeUnit.SECONDS));

        // playtime accumulation + rewards, then fly minute-billing, once a minute
        tasks.add(HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // Separate try blocks so a failure in playtime crediting does not skip the minute's
            // fly billing.
            try {
                tickPlaytime();
            } catch (final Exception ignored) {
            }
            try {
                movement.billMinute();
            } catch (final Exception ignored) {
            }
        }, 60, 60, TimeUnit.SECONDS));

        // balance HUD refresh
        tasks.add(HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            try {
                balanceHud.tick();
            } catch (final Exception ignored) {
            }
        }, 5, 5, TimeUnit.SECONDS));

        // AFK check
        if (config.afk.enabled) {
            tasks.add(HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                try {
                    afkModule.tick();
                } catch (final Exception ignored) {
                }
            }, 10, 10, TimeUnit.SECONDS));
        }

        // auto-broadcast messages (one task each)
        for (final EssConfig.AutoBroadcast ab : config.autoBroadcasts) {
            if (!ab.enabled || ab.messages.isEmpty()) {
                continue;
            }
            // Floored at 10 s. The task keeps this AutoBroadcast from the startup config, so
            // reload() does not change its messages or interval.
            final int every = Math.max(10, ab.intervalSeconds);
            // A one-element array so the lambda can advance it; each broadcast has its own
            // counter. With three messages the order is 0, 1, 2, 0, ...
            final int[] index = {0};
            tasks.add(HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
                try {
                    // With requirePlayers set, a round with nobody online is skipped entirely and
                    // the counter does not advance.
                    if (ab.requirePlayers && Universe.get().getPlayerCount() == 0) {
                        return;
                    }
                    final String text;
                    if (ab.random) {
                        // Math.random() is below 1, so the index is always within 0 to size-1.
                        text = ab.messages.get((int) (Math.random() * ab.messages.size()));
                    } else {
                        text = ab.messages.get(index[0] % ab.messages.size());
                        index[0]++;
                    }
                    final Message formatted = Fmt.parse(text);
                    for (final PlayerRef target : Universe.get().getPlayers()) {
                        target.sendMessage(formatted);
                    }
                } catch (final Exception ignored) {
                }
            }, every, every, TimeUnit.SECONDS));
        }
    }

    private void tickPlaytime() {
        // Collected from this tick's player list and handed to evictOffline afterwards.
        final Set<UUID> online = new HashSet<>();
        final long now = System.currentTimeMillis();
        for (final PlayerRef ref : Universe.get().getPlayers()) {
            online.add(ref.getUuid());
            final PlayerData d = players.get(ref.getUuid());
            if (d.lastPlaytimeCredit > 0L) {
                // Example: credited 60.9 s ago adds 60 s; the 0.9 s fraction is dropped because
                // the credit time is then reset to now.
                d.playtimeSeconds += Math.max(0L, (now - d.lastPlaytimeCredit) / 1000L);
            }
            // Also set when the credit was 0, so a player first seen by this tick starts earning
            // from the next one.
            d.lastPlaytimeCredit = now;
            players.markDirty(ref.getUuid());
            checkPlaytimeRewards(ref, d);
        }
        players.evictOffline(online);
    }

    private void checkPlaytimeRewards(final PlayerRef ref, final PlayerData d) {
        if (config.playtimeRewards.isEmpty()) {
            return;
        }
        // Whole minutes only; 119 s counts as 1 minute.
        final long minutes = d.playtimeSeconds / 60L;
        for (final EssConfig.PlaytimeReward r : config.playtimeRewards) {
            if (r.minutes <= 0) {
                continue;
            }
            final String claimKey;
            if (r.repeat) {
                // Example: step 30 at 95 minutes gives times 3 and key "30x3", and at 120 minutes
                // "30x4". Only the current multiple is claimed, so jumping from 0 to 95 minutes
                // between ticks claims "30x3" alone.
                final long times = minutes / r.minutes;
                if (times <= 0) {
                    continue;
                }
                claimKey = r.minutes + "x" + times;
            } else {
                if (minutes < r.minutes) {
                    continue;
                }
                // A one-time reward uses its threshold as key, e.g. "60", distinct from repeat
                // keys such as "60x1".
                claimKey = String.valueOf(r.minutes);
            }
            if (d.claimedPlaytimeRewards.contains(claimKey)) {
                continue;
            }
            // The key is recorded before the message and commands run, so an exception from a
            // command still leaves the reward claimed; that exception also stops the remaining
            // rewards for this tick.
            d.claimedPlaytimeRewards.add(claimKey);
            players.markDirty(ref.getUuid());

            if (r.message != null && !r.message.isEmpty()) {
                // A custom message may use {player} and {minutes}; otherwise the shared
                // playtimeReward text gets the minutes value.
                ref.sendMessage(Fmt.parse(r.message
                        .replace("{player}", ref.getUsername())
                        .replace("{minutes}", String.valueOf(r.minutes))));
            } else {
                ref.sendMessage(messages.msg("playtimeReward", "minutes", String.valueOf(r.minutes)));
            }
            for (String command : r.commands) {
                // Each command runs from the console with {player} replaced by the username.
                RootModule.dispatchConsole(command.replace("{player}", ref.getUsername()));
            }
        }
    }

    // ---- reload ----

    public void saveConfigFile() {
        config.save(getDataDirectory());
    }

    /** Reload config, messages, warps, spawns and kits from disk. */
    public void reload() {
        final Path dir = getDataDirectory();
        // A new config object; registered commands and started tasks keep their startup settings,
        // because registerAllCommands runs once and reload() does not reschedule anything.
        this.config = EssConfig.load(dir);
        this.messages.load(dir);
        warps.reload();
        spawns.reload();
        kits.reload();
    }
}
