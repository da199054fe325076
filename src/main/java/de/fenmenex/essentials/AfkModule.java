/*
 * Tracks idle time per player and sets or clears an AFK flag kept in PlayerData. The periodic tick
 * compares each online player's position with the one stored at the previous tick. Movement past a
 * small threshold counts as activity. Without movement, idleness longer than the configured
 * seconds (at least 30) flags the player. Other code reports activity through activity(), the /afk
 * command toggles the flag, and all three paths change the flag only through setAfk, which may
 * also broadcast the change.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

/**
 * AFK detection and handling. Movement (checked periodically) and
 * reported activity reset the timer; after the configured idle time
 * the player is flagged AFK.
 */
public class AfkModule {

    private final FenmenexEssentials plugin;
    /**
     * Position seen at each player's previous tick, keyed by UUID; entries for players no longer
     * online are pruned at the end of every tick.
     */
    private final ConcurrentHashMap<UUID, Vector3d> lastPosition = new ConcurrentHashMap<>();

    public AfkModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    public void register() {
        plugin.registerCommand("afk", name -> new AfkCommand(plugin, this, name));
    }

    /** Call on any player activity (chat, command, movement). */
    public void activity(PlayerRef ref) {
        PlayerData d = plugin.players().get(ref.getUuid());
        // The timer is reset before the flag is cleared, so a player returning from AFK starts a
        // fresh idle period.
        d.lastActivity = System.currentTimeMillis();
        if (d.afk) setAfk(ref, d, false);
    }

    void setAfk(PlayerRef ref, PlayerData d, boolean afk) {
        // An unchanged state returns early, so repeated calls never broadcast twice.
        if (d.afk == afk) return;
        d.afk = afk;
        // Restarting the timer on every change also means a player who leaves AFK through /afk
        // gets the full idle period before being flagged again.
        d.lastActivity = System.currentTimeMillis();
        if (plugin.config().afk.broadcast) {
            String key = afk ? "afkNowAfk" : "afkNoLongerAfk";
            Message msg = plugin.messages().msg(key, "player", ref.getUsername());
            for (PlayerRef online : Universe.get().getPlayers()) {
                online.sendMessage(msg);
            }
        }
    }

    /** Periodic check of positions and idle times of all online players. */
    public void tick() {
        // Clamped to a floor of 30 seconds: a configured 10 becomes 30, compared below as 30000
        // ms.
        int afkSec = Math.max(30, plugin.config().afk.afkAfterSeconds);
        long now = System.currentTimeMillis();
        for (PlayerRef ref : Universe.get().getPlayers()) {
            try {
                UUID u = ref.getUuid();
                PlayerData d = plugin.players().get(u);
                Transform t = ref.getTransform();
                if (t == null) continue; // between worlds / not spawned yet
                Vector3d pos = new Vector3d(t.getPosition());
                // put returns the previous entry, so on a player's first tick prev is null and the
                // fresh position is not counted as movement.
                Vector3d prev = lastPosition.put(u, pos);
                // Squared-distance threshold of 0.04, which is 0.2 units: a step of 0.3 gives 0.09
                // and counts as moved, while a step of 0.1 gives 0.01 and does not.
                boolean moved = prev != null && prev.distanceSquared(pos) > 0.04;
                if (moved) {
                    d.lastActivity = now;
                    if (d.afk) setAfk(ref, d, false);
                } else if (!d.afk && d.lastActivity > 0
                        && now - d.lastActivity > afkSec * 1000L) {
                    // Reached only for a player whose lastActivity is above zero; with a 30 s
                    // limit and last activity at time t, the flag is set on the first tick after t
                    // + 30000 ms.
                    setAfk(ref, d, true);
                }
            } catch (Exception ignored) {
            }
        }
        // Runs after the loop so that positions of players who left are dropped.
        lastPosition.keySet().removeIf(u -> Universe.get().getPlayer(u) == null);
    }

    /* ---------- command ---------- */

    public static class AfkCommand extends EssCommand {
        private final AfkModule module;

        public AfkCommand(FenmenexEssentials plugin, AfkModule module, String name) {
            super(plugin, "afk", name, "Toggle your AFK status");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                PlayerRef player, World world) {
            PlayerData d = plugin.players().get(player.getUuid());
            // Flips the current state, so one command serves both going AFK and returning.
            module.setAfk(player, d, !d.afk);
        }
    }
}
