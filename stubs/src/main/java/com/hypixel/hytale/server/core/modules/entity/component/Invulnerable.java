// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marks an entity that takes no damage. */
public final class Invulnerable implements Component<EntityStore> {
    public static final Invulnerable INSTANCE = new Invulnerable();
    private static final ComponentType<EntityStore, Invulnerable> TYPE = new ComponentType<>("Invulnerable");

    private Invulnerable() {}

    public static ComponentType<EntityStore, Invulnerable> getComponentType() { return TYPE; }
}
