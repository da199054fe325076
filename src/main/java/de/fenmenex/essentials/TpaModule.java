/*
 * Provides teleport requests between players, direct player and coordinate teleports, and the
 * request bookkeeping behind them. /tpa and /tpahere store a Request in a shared concurrent map
 * keyed by the target's UUID; /tpaccept and /tpdeny read it through pending, which drops it once
 * it is older than the configured timeout, and then remove it. Accepted requests and /tphere,
 * /tpall and /tpto all go through teleportPlayerTo, which runs on the traveller's world thread and
 * reads the destination's live position there. register must run for any command to exist, and
 * onQuit clears requests to and from a leaving player.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** Teleportation: /tpa /tpahere /tpaccept /tpdeny /tphere /tpall /tppos /tpto. */
public class TpaModule {
    private final FenmenexEssentials plugin;

    public TpaModule(FenmenexEssentials plugin) { this.plugin = plugin; }

    /**
     * Target UUID to pending request. Cleaned up lazily; the request expires by age and is
     * dropped when the target's data is cleaned in onQuit.
     */
    private final ConcurrentHashMap<UUID, Request> requests = new ConcurrentHashMap<>();

    /**
     * Records who asked, their username when asking, and the direction: when here is true the
     * target travels to the requester, otherwise the requester travels to the target. created is
     * stamped at construction, so a request's age counts from when TpaCommand stores it.
     */
    public static class Request {
        public final UUID requester; public final String requesterName; public final boolean here;
        public final long created = System.currentTimeMillis();
        Request(UUID requester, String requesterName, boolean here) {
            this.requester = requester; this.requesterName = requesterName; this.here = here;
        }
    }

    /**
     * Clears both sides of a leaving player's requests: the one addressed to them is removed by
     * key, and any they sent is found by scanning every entry's requester, because requests are
     * keyed only by target.
     */
    public void onQuit(UUID uuid) {
        requests.remove(uuid);
        // requests this player sent become void
        requests.entrySet().removeIf(e -> e.getValue().requester.equals(uuid));
    }

    @Nullable
    private Request pending(UUID target) {
        // Returns the stored request only while it is young enough. With timeoutSeconds 60 the
        // limit is 60000 ms; a 61000 ms old request is removed and null is returned, while one
        // exactly 60000 ms old is still valid because the test is strict.
        Request r = requests.get(target);
        if (r == null) return null;
        long ageMs = System.currentTimeMillis() - r.created;
        // The two-argument remove deletes the entry only if it still maps to this request, so a
        // newer request stored for the same target in the meantime survives.
        if (ageMs > plugin.config().tpa.timeoutSeconds * 1000L) { requests.remove(target, r); return null; }
        return r;
    }

    public void register() {
        // /tpa and /tpahere share TpaCommand and differ only in the here flag; each factory
        // receives the registered name and passes it to the constructor.
        plugin.registerCommand("tpa", name -> new TpaCommand(plugin, this, name, false));
        plugin.registerCommand("tpahere", name -> new TpaCommand(plugin, this, name, true));
        plugin.registerCommand("tpaccept", name -> new TpAcceptCommand(plugin, this, name));
        plugin.registerCommand("tpdeny", name -> new TpDenyCommand(plugin, this, name));
        plugin.registerCommand("tphere", name -> new TpHereCommand(plugin, name));
        plugin.registerCommand("tpall", name -> new TpAllCommand(plugin, name));
        plugin.registerCommand("tppos", name -> new TpPosCommand(plugin, name));
        plugin.registerCommand("tpto", name -> new TpToCommand(plugin, name));
    }

    /**
     * Teleport traveller to the destination player's current position. The destination is
     * resolved on the traveller's world thread; nothing happens if it is gone by then.
     */
    void teleportPlayerTo(PlayerRef traveller, PlayerRef destination, @Nullable String msgKey) {
        // The destination is looked up again by UUID inside the callback, so its position is read
        // when the teleport runs rather than when the command was issued.
        plugin.tp().runOnPlayerWorld(traveller, (travellerRef, travellerStore, origin) -> {
            PlayerRef dest = Universe.get().getPlayer(destination.getUuid());
            if (dest == null || !dest.isValid()) return;
            Transform t = dest.getTransform();
            World destWorld = Universe.get().getWorld(dest.getWorldUuid());
            if (t == null || destWorld == null) return;
            Rotation3f r = t.getRotation();
            // Missing rotation falls back to 0 for each angle, so the traveller still arrives at
            // the destination's position.
            Loc loc = new Loc(destWorld.getName(), t.getPosition().x(), t.getPosition().y(), t.getPosition().z(),
                    r != null ? r.pitch() : 0, r != null ? r.yaw() : 0, r != null ? r.roll() : 0);
            // The message is sent only when the teleport reports success and a key was given.
            if (plugin.tp().teleport(travellerRef, travellerStore, origin, traveller, loc) && msgKey != null) {
                traveller.sendMessage(plugin.messages().msg(msgKey, "player", dest.getUsername()));
            }
        });
    }

    // ---- /tpa + /tpahere ----
    public static class TpaCommand extends EssCommand {
        private final TpaModule module; private final boolean here;
        private final RequiredArg<String> playerArg;

        public TpaCommand(FenmenexEssentials plugin, TpaModule module, String name, boolean here) {
            // The command key passed to the superclass follows the here flag, while the name
            // argument is the registered name.
            super(plugin, here ? "tpahere" : "tpa", name,
                    here ? "Ask a player to teleport to you" : "Ask to teleport to a player");
            this.module = module; this.here = here;
            playerArg = withRequiredArg("player", "Target player", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            String name = ctx.get(playerArg);
            // The username must match exactly apart from letter case; partial names are not
            // accepted.
            PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) { ctx.sendMessage(plugin.messages().msg("playerNotFound", "player", name)); return; }
            if (target.getUuid().equals(player.getUuid())) { ctx.sendMessage(plugin.messages().msg("tpaSelf")); return; }
            // gateInstant is checked only after the target is known to be another player; a false
            // result ends the command without storing a request.
            if (!plugin.tp().gateInstant(player, key)) return;

            // put replaces any earlier request to the same target, so each target holds at most
            // one pending request and the earlier requester is not notified.
            module.requests.put(target.getUuid(), new Request(player.getUuid(), player.getUsername(), here));
            ctx.sendMessage(plugin.messages().msg("tpaSent",
                    "player", target.getUsername(), "seconds", String.valueOf(plugin.config().tpa.timeoutSeconds)));
            target.sendMessage(plugin.messages().msg(here ? "tpahereReceived" : "tpaReceived",
                    "player", player.getUsername()));
        }
    }

    // ---- /tpaccept ----
    public static class TpAcceptCommand extends EssCommand {
        private final TpaModule module;

        public TpAcceptCommand(FenmenexEssentials plugin, TpaModule module, String name) {
            super(plugin, "tpaccept", name, "Accept the pending teleport request");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            Request req = module.pending(player.getUuid());
            if (req == null) { ctx.sendMessage(plugin.messages().msg("tpaNoPending")); return; }
            // The request is removed before the requester is checked. If the requester is offline,
            // the request is used up rather than left for a retry. Only this request is removed, so a
            // newer one sent meanwhile stays pending.
            module.requests.remove(player.getUuid(), req);

            PlayerRef requester = Universe.get().getPlayer(req.requester);
            if (requester == null || !requester.isValid()) {
                ctx.sendMessage(plugin.messages().msg("tpaOffline")); return;
            }
            // Both confirmations are sent before the teleport is scheduled, so they appear even if
            // the teleport later fails or the destination has left.
            ctx.sendMessage(plugin.messages().msg("tpaAccepted"));
            requester.sendMessage(plugin.messages().msg("tpaAcceptedRequester", "player", player.getUsername()));
            // tpa: requester travels to the accepter. tpahere: the accepter travels to the requester.
            if (req.here) module.teleportPlayerTo(player, requester, "tptoTeleported");
            else module.teleportPlayerTo(requester, player, "tptoTeleported");
        }
    }

    // ---- /tpdeny ----
    public static class TpDenyCommand extends EssCommand {
        private final TpaModule module;

        public TpDenyCommand(FenmenexEssentials plugin, TpaModule module, String name) {
            super(plugin, "tpdeny", name, "Deny the pending teleport request");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            Request req = module.pending(player.getUuid());
            if (req == null) { ctx.sendMessage(plugin.messages().msg("tpaNoPending")); return; }
            // The same conditional remove as in /tpaccept, so a request that replaced this one
            // meanwhile is kept.
            module.requests.remove(player.getUuid(), req);
            ctx.sendMessage(plugin.messages().msg("tpaDenied"));
            PlayerRef requester = Universe.get().getPlayer(req.requester);
            // The denial notice goes only to a requester who can still be found by UUID; otherwise
            // only the denier is told.
            if (requester != null) requester.sendMessage(
                    plugin.messages().msg("tpaDeniedRequester", "player", player.getUsername()));
        }
    }

    // ---- /tphere ----
    public static class TpHereCommand extends EssCommand {
        private final RequiredArg<String> playerArg;

        public TpHereCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "tphere", name, "Teleport a player to you");
            playerArg = withRequiredArg("player", "Target player", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            String name = ctx.get(playerArg);
            PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) { ctx.sendMessage(plugin.messages().msg("playerNotFound", "player", name)); return; }
            // No request or consent step: the target is moved to the sender straight away.
            plugin.tpaModule().teleportPlayerTo(target, player, "tphereTeleported");
            // This success message is sent as soon as the teleport is scheduled, not after it
            // completes.
            ctx.sendMessage(plugin.messages().msg("tphereSuccess", "player", target.getUsername()));
        }
    }

    // ---- /tpall ----
    public static class TpAllCommand extends EssCommand {

        public TpAllCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "tpall", name, "Teleport all players to you");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            int count = 0;
            // Iterates every player in the universe, across all worlds, skipping only the sender.
            for (PlayerRef target : Universe.get().getPlayers()) {
                if (target.getUuid().equals(player.getUuid())) continue;
                plugin.tpaModule().teleportPlayerTo(target, player, "tphereTeleported");
                // count is the number of teleports scheduled, not the number that succeed.
                count++;
            }
            ctx.sendMessage(plugin.messages().msg("tpallSuccess", "count", String.valueOf(count)));
        }
    }

    // ---- /tppos ----
    public static class TpPosCommand extends EssCommand {
        private final RequiredArg<Integer> xArg, yArg, zArg;

        public TpPosCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "tppos", name, "Teleport to coordinates");
            xArg = withRequiredArg("x", "X", ArgTypes.INTEGER);
            yArg = withRequiredArg("y", "Y", ArgTypes.INTEGER);
            zArg = withRequiredArg("z", "Z", ArgTypes.INTEGER);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            // Arguments are block coordinates, and the destination is always in the sender's
            // current world.
            int x = ctx.get(xArg), y = ctx.get(yArg), z = ctx.get(zArg);
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            // The sender keeps their current facing; with no transform component the rotation is
            // all zeros.
            Rotation3f r = tc != null ? tc.getRotation() : new Rotation3f(0, 0, 0);
            // X and Z are centred in the block while Y is used as given, so 10 64 -3 becomes 10.5,
            // 64, -2.5.
            Loc loc = new Loc(world.getName(), x + 0.5, y, z + 0.5, r.pitch(), r.yaw(), r.roll());
            if (plugin.tp().teleport(ref, store, world, player, loc)) {
                ctx.sendMessage(plugin.messages().msg("tpposTeleported", "coords", loc.coords()));
            }
        }
    }

    // ---- /tpto ----
    public static class TpToCommand extends EssCommand {
        private final RequiredArg<String> playerArg;

        public TpToCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "tpto", name, "Teleport directly to a player");
            playerArg = withRequiredArg("player", "Target player", ArgTypes.STRING);
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            String name = ctx.get(playerArg);
            PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) { ctx.sendMessage(plugin.messages().msg("playerNotFound", "player", name)); return; }
            // Moves the sender to the target at once without asking; a missing target is the only
            // failure reported here.
            plugin.tpaModule().teleportPlayerTo(player, target, "tptoTeleported");
        }
    }
}
