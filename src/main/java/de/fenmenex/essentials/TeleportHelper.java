package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;

/**
 * Central teleport service: applies cooldown, cost and warmup, records /back
 * history, and performs the actual Teleport.
 */
public class TeleportHelper {

    private final FenmenexEssentials plugin;

    /**
     * Key is "<uuid>:<command>"; the value is the epoch-millisecond time when the cooldown ends.
     */
    private final ConcurrentHashMap<String, Long> cooldownUntil = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending warmup per player. The value identifies the latest one started.
     */
    private final ConcurrentHashMap<UUID, Long> warmupToken = new ConcurrentHashMap<>();

    public TeleportHelper(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /** Action executed inside the player's world, with all necessary handles. */
    public interface TpAction {
        void run(Ref<EntityStore> ref, Store<EntityStore> store, World world);
    }

    /**
     * Gate for instant actions: applies cooldown + cost before the action.
     * Returns false (with message) if denied.
     */
    public boolean gateInstant(PlayerRef player, String command) {
        // Order matters here. The cooldown is checked first, then payment is taken, and the
        // cooldown starts only after payment succeeds, so a failed payment starts no cooldown.
        EssConfig.CommandTuning t = plugin.config().cmd(command);
        if (!checkCooldown(player, command, t)) {
            return false;
        }
        if (!charge(player, t)) {
            return false;
        }
        setCooldown(player.getUuid(), command, t);
        return true;
    }

    /**
     * Full gate for commands that move the player after a (possibly delayed)
     * action. Denials on cooldown/cost; otherwise the action runs immediately
     * or after the warmup — payment is taken when the action actually
     * executes, right before teleporting (cooldown starts then too).
     */
    public void gateTeleport(PlayerRef player, String command, TpAction action) {
        EssConfig.CommandTuning t = plugin.config().cmd(command);
        if (!checkCooldown(player, command, t)) {
            return;
        }
        // A warmup of zero or less charges and runs at once.
        if (t.warmupSeconds <= 0) {
            if (!charge(player, t)) {
                return;
            }
            setCooldown(player.getUuid(), command, t);
            runOnPlayerWorld(player, action);
            return;
        }

        // Warmup: moving cancels. Token identifies THIS warmup; a new command
        // simply replaces it (the older one cancels itself on wakeup).
        UUID uuid = player.getUuid();
        // A newer command overwrites this token, and the older scheduled task then sees a
        // different value and exits without acting.
        long token = System.nanoTime();
        warmupToken.put(uuid, token);
        Transform start = player.getTransform();
        // A null start transform disables the movement check.
        Vector3d startPos = start != null ? new Vector3d(start.getPosition()) : null;
        player.sendMessage(plugin.messages().msg("warmupStarted",
                "seconds", String.valueOf(t.warmupSeconds)));

        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                Long current = warmupToken.get(uuid);
                if (current == null || current != token) {
                    return;   // cancelled or replaced by a newer warmup
                }
                // The token is removed before the remaining checks, so a warmup cancelled by
                // movement leaves no entry behind. A newer token put meanwhile is kept.
                warmupToken.remove(uuid, token);
                if (!player.isValid()) {
                    return;
                }
                Transform now = player.getTransform();
                // Squared distance above 1.0 means moving more than one block. Example: 0.8 on x
                // plus 0.8 on z gives 1.28 and cancels, even though neither axis reaches 1.
                if (startPos != null && now != null
                        && now.getPosition().distanceSquared(startPos) > 1.0) {
                    player.sendMessage(plugin.messages().msg("warmupCancelled"));
                    return;
                }
                // Payment is taken only now. On failure charge() has already told the player, and
                // no cooldown starts.
                if (!charge(player, t)) {
                    return;   // funds disappeared during the warmup
                }
                setCooldown(uuid, command, t);
                runOnPlayerWorld(player, action);
            } catch (Exception ignored) {
            }
        }, t.warmupSeconds, TimeUnit.SECONDS);
    }

    /** Runs the action with live entity handles inside the player's world. */
    public void runOnPlayerWorld(PlayerRef player, TpAction action) {
        // The world is resolved when this runs, so after a warmup it is the world the player is in
        // at that moment.
        World world = Universe.get().getWorld(player.getWorldUuid());
        if (world == null || !world.isAlive()) {
            return;
        }
        // Entity handles and the store are only touched inside the world's own execute task.
        world.execute(() -> {
            try {
                Ref<EntityStore> ref = player.getReference();
                if (ref == null || !ref.isValid()) {
                    return;
                }
                Store<EntityStore> store = ref.getStore();
                action.run(ref, store, store.getExternalData().getWorld());
            } catch (Exception e) {
                plugin.log("Action for " + player.getUsername() + " failed: " + e);
            }
        });
    }

    // ---------------- gates ----------------

    private boolean checkCooldown(PlayerRef player, String command, EssConfig.CommandTuning t) {
        // Ops skip cooldowns entirely. A non-positive cooldown disables the check.
        if (t.cooldownSeconds <= 0 || plugin.isOp(player.getUuid())) {
            return true;
        }
        Long until = cooldownUntil.get(player.getUuid() + ":" + command);
        long now = System.currentTimeMillis();
        if (until != null && until > now) {
            player.sendMessage(plugin.messages().msg("onCooldown",
                    "seconds", String.valueOf((until - now + 999) / 1000)));
            return false;
        }
        return true;
    }

    private void setCooldown(UUID uuid, String command, EssConfig.CommandTuning t) {
        if (t.cooldownSeconds > 0) {
            // 1000L forces long arithmetic for the end time.
            cooldownUntil.put(uuid + ":" + command,
                    System.currentTimeMillis() + t.cooldownSeconds * 1000L);
        }
    }

    private boolean charge(PlayerRef player, EssConfig.CommandTuning t) {
        // Ops and non-positive costs pass free, with no message.
        if (t.cost <= 0 || plugin.isOp(player.getUuid())) {
            return true;
        }
        if (!plugin.economy().withdraw(player.getUuid(), t.cost)) {
            player.sendMessage(plugin.messages().msg("insufficientFunds",
                    "cost", String.valueOf(t.cost), "currency", plugin.economy().currency()));
            return false;
        }
        player.sendMessage(plugin.messages().msg("costCharged",
                "cost", String.valueOf(t.cost), "currency", plugin.economy().currency()));
        return true;
    }

    // ---------------- the actual teleport ----------------

    /**
     * Records the current location for /back and adds the Teleport component.
     * Same-world targets use a position/rotation teleport; other worlds get a
     * world-bound teleport. Returns false (with message) if the target world
     * is missing or not alive.
     */
    public boolean teleport(Ref<EntityStore> ref, Store<EntityStore> store, World currentWorld,
                            PlayerRef player, Loc target) {
        // Resolved by the name stored in the Loc, in its original case.
        World targetWorld = Universe.get().getWorld(target.world);
        if (targetWorld == null || !targetWorld.isAlive()) {
            player.sendMessage(plugin.messages().msg("worldNotFound", "world", target.world));
            return false;
        }
        // Recorded only after the target world is confirmed, so a failed teleport leaves /back
        // history unchanged.
        pushBack(player, ref, store, currentWorld);

        Teleport teleport;
        // Same-world detection compares world names.
        if (currentWorld.getName().equals(targetWorld.getName())) {
            teleport = Teleport.createForPlayer(target.position(), target.rotation());
        } else {
            teleport = Teleport.createForPlayer(targetWorld, new Transform(target.position(), target.rotation()));
        }
        store.addComponent(ref, Teleport.getComponentType(), teleport);
        return true;
    }

    /** Saves the player's current location into their /back history. */
    public void pushBack(PlayerRef player, Ref<EntityStore> ref, Store<EntityStore> store, World world) {
        try {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) {
                return;
            }
            pushBack(player.getUuid(), Loc.of(world.getName(), tc));
        } catch (Exception ignored) {
        }
    }

    public void pushBack(UUID uuid, Loc location) {
        PlayerData data = plugin.players().get(uuid);
        // The newest entry goes to index 0, and the oldest entries are trimmed from the end.
        data.backHistory.add(0, location);
        // A maxHistory below 1 is treated as 1. Example: 0 keeps one entry.
        int max = Math.max(1, plugin.config().back.maxHistory);
        while (data.backHistory.size() > max) {
            data.backHistory.remove(data.backHistory.size() - 1);
        }
        plugin.players().markDirty(uuid);
    }
}
