// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A world: its name, entity store, terrain and the single thread its tasks run on. */
public class World {
    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final Store<EntityStore> entityStore;
    private volatile Thread thread;
    private final ExecutorService executor;
    private volatile boolean alive = true;

    public World(String name) {
        this.name = name;
        this.entityStore = new Store<>(new EntityStore(this), EntityStore.SYSTEMS);
        this.executor = Executors.newSingleThreadExecutor(r -> {
            thread = new Thread(r, "world-" + name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public String getName() { return name; }

    public UUID getUuid() { return uuid; }

    public boolean isAlive() { return alive; }

    public Store<EntityStore> getEntityStore() { return entityStore; }

    /** Queues the task on this world's thread. */
    public void execute(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                HytaleServer.print("[log] task in world " + name + " failed: " + e);
            }
        });
    }

    public boolean isInThread() { return Thread.currentThread() == thread; }

    public Collection<PlayerRef> getPlayerRefs() {
        List<PlayerRef> here = new ArrayList<>();
        for (PlayerRef p : Universe.get().getPlayers()) if (uuid.equals(p.getWorldUuid())) here.add(p);
        return here;
    }

    /** The chunk, when a player of this world stands in it; chunks elsewhere are not loaded. */
    public WorldChunk getChunkIfLoaded(long index) {
        for (PlayerRef p : getPlayerRefs()) {
            Transform t = p.getTransform();
            if (t != null && ChunkUtil.indexChunkFromBlock((int) Math.floor(t.getPosition().x()),
                    (int) Math.floor(t.getPosition().z())) == index) {
                return new WorldChunk();
            }
        }
        return null;
    }

    /** The block type index at a position, loaded or not. */
    public int getBlock(int x, int y, int z) {
        return new WorldChunk().getBlock(x & 31, y, z & 31);
    }

    public void shutdown() {
        alive = false;
        executor.shutdownNow();
    }
}
