// Stand-in of the game's dedicated server (not the game): loads the plugin and plays the server's part for it.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.accesscontrol.AccessControlModule;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.fenmenex.merchant.FenmenexMerchant;
import net.cfh.vault.VaultUnlocked;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/**
 * Starts with the plugin found through its manifest.json (in the given jars, else on the classpath), then reads
 * console lines: players join, quit, chat and run commands, and the server's own actions (damage, items, pages)
 * are played on their behalf. What players are sent is printed "[NAME] text".
 */
public class StandInServer {
    private static final String USAGE = "console lines: join NAME [IP] | quit NAME | NAME: /cmd args | NAME: text | /cmd args"
            + " | op NAME | deop NAME | perm NAME NODE | move NAME X Y Z [WORLD] | look NAME PITCH YAW"
            + " | give NAME ITEM [QTY] [DURABILITY MAX] | inv NAME | damage NAME AMOUNT [CAUSE] [KILLER]"
            + " | airborne NAME on|off | click NAME SELECTOR | put NAME SLOT | close NAME | wait SECONDS | stop";

    private final Path dataDirectory;
    private final List<Path> pluginJars;
    private final boolean merchant;
    private final boolean vault;
    /** The cause and killer of the damage being dealt, read by the death that damage may cause. */
    private final Map<UUID, Harm> pendingHarm = new ConcurrentHashMap<>();
    private JavaPlugin plugin;

    public StandInServer(Path dataDirectory, List<Path> pluginJars, boolean merchant, boolean vault) {
        this.dataDirectory = dataDirectory;
        this.pluginJars = pluginJars;
        this.merchant = merchant;
        this.vault = vault;
    }

    public static void main(String[] args) throws Exception {
        Path data = null;
        List<Path> jars = new ArrayList<>();
        boolean merchant = false;
        boolean vault = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data" -> data = Path.of(args[++i]);
                case "--merchant" -> merchant = true;
                case "--vault" -> vault = true;
                default -> jars.add(Path.of(args[i]));
            }
        }
        StandInServer server = new StandInServer(data, jars, merchant, vault);
        server.start();
        HytaleServer.print("[server] " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    // ---- lifecycle ----

    public void start() throws Exception {
        Universe.reset();
        CommandManager.reset();
        PermissionsModule.reset();
        AccessControlModule.reset();
        PacketAdapters.reset();
        EntityStore.SYSTEMS.clear();
        EntityStore.SYSTEMS.add(new TeleportSystem());
        Universe.get().addWorld(new World("default"));
        Universe.get().addWorld(new World("lobby"));
        CommandManager.get().register(new GiveCommand());
        FenmenexMerchant.setLoaded(merchant);
        VaultUnlocked.setLoaded(vault);

        ClassLoader loader = StandInServer.class.getClassLoader();
        if (!pluginJars.isEmpty()) {
            List<URL> urls = new ArrayList<>();
            for (Path jar : pluginJars) urls.add(jar.toUri().toURL());
            loader = new URLClassLoader(urls.toArray(new URL[0]), loader);
        }
        JsonObject manifest;
        try (InputStream in = loader.getResourceAsStream("manifest.json")) {
            if (in == null) throw new IllegalStateException("no plugin: manifest.json not found");
            manifest = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
        String name = manifest.get("Name").getAsString();
        Path data = dataDirectory != null ? dataDirectory : Path.of("mods", name);
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString(), true, loader)
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(data));
        plugin.runSetup();
        plugin.runStart();
        HytaleServer.print("[server] started " + manifest.get("Group").getAsString() + ":" + name + " "
                + manifest.get("Version").getAsString() + " with data in " + data);
    }

    public void stop() {
        plugin.runShutdown();
        for (PlayerRef p : Universe.get().getPlayers()) {
            Ref<EntityStore> ref = p.getReference();
            if (ref != null) ref.getStore().removeEntity(ref);
        }
        for (World w : Universe.get().getWorlds()) w.shutdown();
        HytaleServer.print("[server] stopped");
    }

    // ---- console ----

    /** Runs one console line, then waits until the worlds have done what it queued. */
    public void handle(String line) {
        line = line.trim();
        if (line.isEmpty()) return;
        try {
            dispatch(line);
        } catch (RuntimeException e) {
            HytaleServer.print("[server] error: " + e);
        }
        settle();
    }

    private void dispatch(String line) {
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            PlayerRef p = online(line.substring(0, colon));
            String text = line.substring(colon + 2).trim();
            if (text.startsWith("/")) wait(CommandManager.get().handleCommand(p, text.substring(1)));
            else onWorld(p, () -> chat(p, text));
            return;
        }
        if (line.startsWith("/")) {
            wait(CommandManager.get().handleCommand(ConsoleSender.INSTANCE, line.substring(1)));
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
            case "quit" -> quit(online(w[1]));
            case "op", "deop" -> PermissionsModule.get().setOperator(uuidOf(w[1]), w[0].equals("op"));
            case "perm" -> PermissionsModule.get().grant(uuidOf(w[1]), w[2]);
            case "move" -> {
                PlayerRef p = online(w[1]);
                World to = w.length > 5 ? world(w[5]) : Universe.get().getWorld(p.getWorldUuid());
                Vector3d pos = new Vector3d(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                onWorld(p, () -> place(p, to, pos, null));
            }
            case "look" -> {
                PlayerRef p = online(w[1]);
                Rotation3f r = new Rotation3f(Float.parseFloat(w[2]), Float.parseFloat(w[3]), 0f);
                onWorld(p, () -> {
                    component(p, HeadRotation.getComponentType()).setRotation(r);
                    component(p, TransformComponent.getComponentType()).setRotation(r);
                });
            }
            case "give" -> wait(CommandManager.get().handleCommand(ConsoleSender.INSTANCE, line));
            case "inv" -> {
                PlayerRef p = online(w[1]);
                onWorld(p, () -> printInventory(p));
            }
            case "damage" -> {
                PlayerRef p = online(w[1]);
                PlayerRef killer = w.length > 4 ? online(w[4]) : null;
                onWorld(p, () -> damage(p, Float.parseFloat(w[2]), w.length > 3 ? w[3] : null, killer));
            }
            case "airborne" -> {
                PlayerRef p = online(w[1]);
                onWorld(p, () -> component(p, MovementStatesComponent.getComponentType()).getMovementStates().flying =
                        w[2].equals("on"));
            }
            case "click" -> {
                PlayerRef p = online(w[1]);
                String selector = line.substring(line.indexOf(w[1]) + w[1].length()).trim();
                onWorld(p, () -> pages(p).click(p.getReference(), p.getReference().getStore(), selector));
            }
            case "put" -> {
                PlayerRef p = online(w[1]);
                onWorld(p, () -> pages(p).put(component(p, Player.getComponentType()).getInventory().getHotbar(),
                        Short.parseShort(w[2])));
            }
            case "close" -> {
                PlayerRef p = online(w[1]);
                onWorld(p, () -> pages(p).close(p.getReference(), p.getReference().getStore()));
            }
            case "wait" -> sleep((long) (Double.parseDouble(w[1]) * 1000));
            default -> HytaleServer.print("[server] " + USAGE);
        }
    }

    // ---- players ----

    /** Players keep their UUID across joins: it is derived from the name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name.toLowerCase()).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String name, String ip) {
        if (Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE) != null) {
            HytaleServer.print("[server] " + name + " is already online");
            return;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (Exception e) {
            throw new IllegalArgumentException("not an IP address: " + ip);
        }
        // Only loopback addresses may join here, unlike the game's dedicated server, which takes
        // players connecting over the network.
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("only loopback addresses join here: " + ip);
        UUID uuid = uuidOf(name);
        Message refusal = AccessControlModule.get().check(uuid).orElse(null);
        if (refusal != null) {
            HytaleServer.print("[server] " + name + " was refused: " + refusal.plain().replace("\n", " | "));
            return;
        }
        PlayerRef[] self = new PlayerRef[1];
        // Every player gets the same remote port, 49152, whereas a real connection carries the
        // client's own port.
        PacketHandler handler = new PacketHandler(name, new InetSocketAddress(address, 49152), () -> quit(self[0]));
        PlayerRef player = new PlayerRef(uuid, name, handler);
        self[0] = player;
        World world = world("default");
        wait(CompletableFuture.runAsync(() -> {
            Rotation3f facing = new Rotation3f(0f, 0f, 0f);
            Holder<EntityStore> holder = new Holder<>();
            holder.addComponent(PlayerRef.getComponentType(), player);
            holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0.5, 64, 0.5), facing));
            holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(facing));
            holder.addComponent(Player.getComponentType(), new Player(player));
            holder.addComponent(EntityStatMap.getComponentType(), new EntityStatMap(100f, () -> die(player)));
            holder.addComponent(MovementManager.getComponentType(), new MovementManager());
            holder.addComponent(MovementStatesComponent.getComponentType(), new MovementStatesComponent());
            player.setReference(world.getEntityStore().addEntity(holder), world.getUuid());
            Universe.get().addPlayer(player);
            HytaleServer.print("[server] " + name + " joined from " + ip);
            addedToWorld(holder, name);
        }, world::execute));
    }

    /** The player's entity was put into a world, at join or on a change of world; the server's broadcast may be turned off. */
    private void addedToWorld(Holder<EntityStore> holder, String name) {
        AddPlayerToWorldEvent event = new AddPlayerToWorldEvent(holder);
        plugin.getEventRegistry().dispatch(event);
        if (event.shouldBroadcastJoinMessage()) {
            for (PlayerRef p : Universe.get().getPlayers()) {
                p.getPacketHandler().write(new ServerMessage("server.general.playerJoinedWorld", name));
            }
        }
    }

    private void quit(PlayerRef player) {
        onWorld(player, () -> {
            if (!player.isValid()) return;
            plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(player));
            Universe.get().removePlayer(player);
            for (PlayerRef p : Universe.get().getPlayers()) {
                p.getPacketHandler().write(new ServerMessage("server.general.playerLeftWorld", player.getUsername()));
            }
            player.getReference().getStore().removeEntity(player.getReference());
            HytaleServer.print("[server] " + player.getUsername() + " left");
        });
    }

    private void chat(PlayerRef sender, String text) {
        PlayerChatEvent event = new PlayerChatEvent(sender, Universe.get().getPlayers(), text);
        plugin.getEventRegistry().dispatch(event);
        if (event.isCancelled()) return;
        for (PlayerRef target : event.getTargets()) {
            target.sendMessage(event.getFormatter().format(target, event.getContent()));
        }
    }

    /** Moves the player's entity, into another world's store (and adds the player to it) when the world changes. */
    private void place(PlayerRef player, World to, Vector3d position, Rotation3f rotation) {
        Ref<EntityStore> ref = player.getReference();
        Holder<EntityStore> moved = null;
        if (!to.getUuid().equals(player.getWorldUuid())) {
            moved = ref.getStore().removeEntity(ref);
            ref = to.getEntityStore().addEntity(moved);
            player.setReference(ref, to.getUuid());
        }
        TransformComponent tc = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        tc.getPosition().set(position);
        if (rotation != null) tc.setRotation(rotation);
        if (moved != null) addedToWorld(moved, player.getUsername());
    }

    private void damage(PlayerRef player, float amount, String cause, PlayerRef killer) {
        if (component(player, Invulnerable.getComponentType()) != null) {
            HytaleServer.print("[server] " + player.getUsername() + " is invulnerable");
            return;
        }
        EntityStatMap stats = component(player, EntityStatMap.getComponentType());
        int health = DefaultEntityStatTypes.getHealth();
        pendingHarm.put(player.getUuid(), new Harm(cause, killer));
        stats.setStatValue(health, stats.get(health).get() - amount);
        pendingHarm.remove(player.getUuid());
        HytaleServer.print("[server] " + player.getUsername() + " has " + fmt(stats.get(health).get()) + " health");
    }

    /** Health reached 0: the entity gets a DeathComponent (cause, killer), then is revived where it stands. */
    private void die(PlayerRef player) {
        Harm harm = pendingHarm.getOrDefault(player.getUuid(), new Harm(null, null));
        PlayerRef killer = harm.killer();
        Ref<EntityStore> ref = player.getReference();
        Store<EntityStore> store = ref.getStore();
        DeathComponent death = new DeathComponent(harm.cause() == null ? null : new DamageCause(harm.cause()),
                new Damage(killer == null ? null : new Damage.EntitySource(killer.getReference())));
        HytaleServer.print("[server] " + player.getUsername() + " died");
        store.addComponent(ref, DeathComponent.getComponentType(), death);
        store.getComponent(ref, EntityStatMap.getComponentType()).maximizeStatValue(DefaultEntityStatTypes.getHealth());
        store.removeComponent(ref, DeathComponent.getComponentType());
        HytaleServer.print("[server] " + player.getUsername() + " respawned");
    }

    private static void printInventory(PlayerRef p) {
        Inventory inv = component(p, Player.getComponentType()).getInventory();
        StringBuilder sb = new StringBuilder("[server] inventory of " + p.getUsername() + ":");
        String[] names = {"hotbar", "storage", "backpack", "armor", "utility"};
        ItemContainer[] sections = {inv.getHotbar(), inv.getStorage(), inv.getBackpack(), inv.getArmor(), inv.getUtility()};
        for (int s = 0; s < sections.length; s++) {
            for (short i = 0; i < sections[s].getCapacity(); i++) {
                if (sections[s].getItemStack(i) != null) sb.append(" ").append(names[s]).append(i).append("=").append(sections[s].getItemStack(i));
            }
        }
        HytaleServer.print(sb.toString());
    }

    // ---- helpers ----

    private static PlayerRef online(String name) {
        PlayerRef p = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private static World world(String name) {
        World w = Universe.get().getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private static <T extends Component<EntityStore>> T component(
            PlayerRef p, ComponentType<EntityStore, T> type) {
        return p.getReference().getStore().getComponent(p.getReference(), type);
    }

    private static PageManager pages(PlayerRef p) {
        return component(p, Player.getComponentType()).getPageManager();
    }

    /** Runs the task on the player's world thread (at once when already there) and waits for it. */
    private static void onWorld(PlayerRef player, Runnable task) {
        World world = Universe.get().getWorld(player.getWorldUuid());
        if (world.isInThread()) task.run();
        else wait(CompletableFuture.runAsync(task, world::execute));
    }

    /** Waits until every world has run what was queued so far, twice over for tasks queued by tasks. */
    private static void settle() {
        for (int round = 0; round < 2; round++) {
            for (World w : Universe.get().getWorlds()) wait(CompletableFuture.runAsync(() -> { }, w::execute));
        }
    }

    private static void wait(CompletableFuture<?> future) {
        try {
            future.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("server task failed: " + e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String fmt(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private record Harm(String cause, PlayerRef killer) {}

    /** Carries out an added Teleport: the entity moves (to the named world, if any) and the order is removed. */
    private final class TeleportSystem extends RefChangeSystem<EntityStore, Teleport> {
        @Override
        public ComponentType<EntityStore, Teleport> componentType() { return Teleport.getComponentType(); }

        @Override
        public void onComponentAdded(Ref<EntityStore> ref, Teleport teleport, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> buffer) {
            store.removeComponent(ref, Teleport.getComponentType());
            PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
            if (player == null) return;
            World to = teleport.getWorld() != null ? teleport.getWorld() : store.getExternalData().getWorld();
            Vector3d p = teleport.getTarget().getPosition();
            place(player, to, new Vector3d(p), teleport.getTarget().getRotation());
            player.sendMessage(Message.raw("teleported to " + to.getName() + " (" + fmt(p.x) + ", " + fmt(p.y) + ", " + fmt(p.z) + ")"));
        }

        @Override
        public void onComponentSet(Ref<EntityStore> ref, Teleport old, Teleport now, Store<EntityStore> store,
                                   CommandBuffer<EntityStore> buffer) {
            onComponentAdded(ref, now, store, buffer);
        }

        @Override
        public void onComponentRemoved(Ref<EntityStore> ref, Teleport teleport, Store<EntityStore> store,
                                       CommandBuffer<EntityStore> buffer) {
        }
    }
}
