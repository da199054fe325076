// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's movement settings; update() sends them to the player. */
public class MovementManager implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementManager> TYPE = new ComponentType<>("MovementManager");

    private final MovementSettings settings = new MovementSettings();

    public MovementManager() {
        settings.mass = 1f;
        settings.baseSpeed = MovementConfig.DEFAULT_MOVEMENT.getBaseSpeed();
    }

    public static ComponentType<EntityStore, MovementManager> getComponentType() { return TYPE; }

    public MovementSettings getSettings() { return settings; }

    public void update(PacketHandler handler) { handler.write(settings.copy()); }
}
