// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The entity side of a world; its systems are shared by every world's store. */
public class EntityStore {
    public static final List<RefChangeSystem<EntityStore, ?>> SYSTEMS = new CopyOnWriteArrayList<>();

    private final World world;

    public EntityStore(World world) { this.world = world; }

    public World getWorld() { return world; }
}
