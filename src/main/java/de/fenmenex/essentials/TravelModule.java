/*
 * Implements commands that move a player relative to nearby blocks, plus one that lists nearby
 * players. isAir compares a block against a cached index of the Empty block type and is shared by
 * /jump and /bottom, while /top uses a per-column height query on a loaded chunk. /top and /bottom
 * compute the destination first and hand the teleport to gateTeleport as a callback, /jump
 * teleports at once, and /near only sends messages.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** Surface movement: /top /jump /bottom /near. */
public class TravelModule {
    private final FenmenexEssentials plugin;

    public TravelModule(FenmenexEssentials plugin) { this.plugin = plugin; }

    public void register() {
        plugin.registerCommand("top", name -> new TopCommand(plugin, name));
        plugin.registerCommand("jump", name -> new JumpCommand(plugin, name));
        plugin.registerCommand("bottom", name -> new BottomCommand(plugin, name));
        plugin.registerCommand("near", name -> new NearCommand(plugin, name));
    }

    /** Cached index of the Empty block type; 0 if the lookup fails. */
    private static int emptyId = Integer.MIN_VALUE;

    /**
     * The first call resolves and caches the Empty index in a static field, and a failed lookup
     * caches 0. Any exception while reading the block returns false, so an unreadable block counts
     * as solid.
     */
    static boolean isAir(World world, int x, int y, int z) {
        if (emptyId == Integer.MIN_VALUE) {
            try { emptyId = BlockType.getAssetMap().getIndex("Empty"); } catch (Exception e) { emptyId = 0; }
        }
        try { return WorldHelper.getBlock(world, x, y, z) == emptyId; }
        catch (Exception e) { return false; }
    }

    // ---- /top ----
    public static class TopCommand extends EssCommand {
        public TopCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "top", name, "Teleport to the surface above you");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            Vector3d p = tc.getPosition();
            // Flooring turns the position into a block column and handles negatives correctly, so
            // x = -0.5 gives -1, where a plain cast would give 0.
            int x = (int) Math.floor(p.x()), z = (int) Math.floor(p.z());

            // Column highest-point query: the chunk must be loaded.
            WorldChunk chunk = WorldHelper.getChunkIfLoaded(world, ChunkUtil.indexChunkFromBlock(x, z));
            // An unloaded chunk is reported the same way as finding no ground.
            if (chunk == null) { ctx.sendMessage(plugin.messages().msg("topNoGround")); return; }
            // x & 31 and z & 31 give the coordinates inside a 32-wide chunk, and this also works
            // for negatives: -1 & 31 is 31.
            int surfaceY = WorldHelper.getHeight(world, chunk, x & 31, z & 31);
            Rotation3f r = tc.getRotation();
            // surfaceY is the top ground block's y; stand on top of it.
            Loc loc = new Loc(world.getName(), x + 0.5, surfaceY + 1.1, z + 0.5, r.pitch(), r.yaw(), r.roll());
            // The location is fixed now from the current column and rotation; the callback applies
            // it later with the references it receives.
            plugin.tp().gateTeleport(player, "top", (tRef, tStore, tWorld) -> {
                if (plugin.tp().teleport(tRef, tStore, tWorld, player, loc)) {
                    player.sendMessage(plugin.messages().msg("topTeleported"));
                }
            });
        }
    }

    // ---- /jump ----
    public static class JumpCommand extends EssCommand {
        public JumpCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "jump", name, "Teleport to the block you are looking at");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
            Rotation3f look = head != null ? head.getRotation() : tc.getRotation();
            Vector3d eye = tc.getPosition();
            double ey = eye.y() + 1.6; // eye height

            // Converts the look angles into a unit direction. Pitch 0 and yaw 0 give (0, 0, 1),
            // and pitch 90 gives dy = -1, so positive pitch points downward.
            double pitch = Math.toRadians(look.pitch()), yaw = Math.toRadians(look.yaw());
            double dx = -Math.sin(yaw) * Math.cos(pitch);
            double dy = -Math.sin(pitch);
            double dz = Math.cos(yaw) * Math.cos(pitch);

            // The search reaches at least 8 blocks however low the configured maximum is.
            int maxDist = Math.max(8, plugin.config().jump.maxDistance);
            // Samples the ray every half block from 1.5 blocks out, skipping blocks right next to
            // the eye; a maximum of 8 gives 14 samples.
            for (double d = 1.5; d <= maxDist; d += 0.5) {
                int bx = (int) Math.floor(eye.x() + dx * d);
                int by = (int) Math.floor(ey + dy * d);
                int bz = (int) Math.floor(eye.z() + dz * d);
                // The scan stops, rather than skipping a sample, once the ray leaves the height
                // range 0 to 315.
                if (by < 0 || by > 315) break;
                if (isAir(world, bx, by, bz)) continue;
                // Found a solid block in view — climb to the top of its solid column.
                int floor = by;
                while (floor < 315 && !isAir(world, bx, floor + 1, bz)) floor++;
                // The climb loop moved floor up while the block above it was solid, so the player
                // stands 1.1 above the topmost solid block of that column, capped at 315.
                Loc loc = new Loc(world.getName(), bx + 0.5, floor + 1.1, bz + 0.5,
                        look.pitch(), look.yaw(), look.roll());
                // Unlike /top and /bottom, this teleport runs immediately rather than through
                // gateTeleport.
                if (plugin.tp().teleport(ref, store, world, player, loc)) {
                    ctx.sendMessage(plugin.messages().msg("jumpTeleported"));
                }
                return;
            }
            ctx.sendMessage(plugin.messages().msg("jumpNoTarget", "max", String.valueOf(maxDist)));
        }
    }

    // ---- /bottom ----
    public static class BottomCommand extends EssCommand {
        public BottomCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "bottom", name, "Teleport to the lowest safe spot below you");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            Vector3d p = tc.getPosition();
            int x = (int) Math.floor(p.x()), z = (int) Math.floor(p.z());
            // The cast truncates toward zero and the start is capped at 315; the loop only
            // considers spots at least two blocks below this height.
            int start = Math.min((int) p.y(), 315);
            // Scan upward from the bottom: a safe spot is solid floor at y-1, two air blocks above it.
            for (int y = 1; y < start - 1; y++) {
                if (isAir(world, x, y - 1, z)) continue;             // no floor
                if (!isAir(world, x, y, z) || !isAir(world, x, y + 1, z)) continue; // no headroom
                // The scan runs upward from the bottom, so the first match is the lowest spot.
                // With solid ground at y 0 and air at y 1 and 2, the player lands at y 1.1.
                Rotation3f r = tc.getRotation();
                Loc loc = new Loc(world.getName(), x + 0.5, y + 0.1, z + 0.5, r.pitch(), r.yaw(), r.roll());
                plugin.tp().gateTeleport(player, "bottom", (tRef, tStore, tWorld) -> {
                    if (plugin.tp().teleport(tRef, tStore, tWorld, player, loc)) {
                        player.sendMessage(plugin.messages().msg("bottomTeleported"));
                    }
                });
                return;
            }
            ctx.sendMessage(plugin.messages().msg("bottomNoGround"));
        }
    }

    // ---- /near ----
    public static class NearCommand extends EssCommand {
        public NearCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "near", name, "List players near you");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null) return;
            Vector3d me = tc.getPosition();
            // A radius below 1 is raised to 1.
            int radius = Math.max(1, plugin.config().near.radius);
            // Operators also see vanished players; other viewers have them skipped.
            boolean viewerOp = plugin.isOp(player.getUuid());

            boolean any = false;
            // Only players in the viewer's own world are checked.
            for (PlayerRef other : world.getPlayerRefs()) {
                if (other.getUuid().equals(player.getUuid())) continue;
                PlayerData od = plugin.players().getIfExists(other.getUuid());
                // A player without stored data is treated as not vanished and is listed.
                if (od != null && od.vanished && !viewerOp) continue;
                Transform ot = other.getTransform();
                if (ot == null) continue;
                Vector3d op = ot.getPosition();
                // Straight-line distance, height included. The printed value is truncated, so 7.9
                // shows as 7.
                double dist = me.distance(op);
                if (dist > radius) continue;
                // The header is sent once, just before the first entry; if no player qualifies,
                // nearNobody is sent instead.
                if (!any) {
                    any = true;
                    ctx.sendMessage(plugin.messages().msg("nearHeader", "radius", String.valueOf(radius)));
                }
                ctx.sendMessage(plugin.messages().msg("nearEntry",
                        "player", other.getUsername(), "distance", String.valueOf((int) dist)));
            }
            if (!any) ctx.sendMessage(plugin.messages().msg("nearNobody", "radius", String.valueOf(radius)));
        }
    }
}
