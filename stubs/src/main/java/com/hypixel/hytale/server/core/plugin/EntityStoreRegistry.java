// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Registers a plugin's entity systems with every world's entity store. */
public class EntityStoreRegistry {
    public void registerSystem(RefChangeSystem<EntityStore, ?> system) { EntityStore.SYSTEMS.add(system); }
}
