// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

/** Movement defaults. */
public class MovementConfig {
    public static final MovementConfig DEFAULT_MOVEMENT = new MovementConfig(5.5f);

    private final float baseSpeed;

    public MovementConfig(float baseSpeed) { this.baseSpeed = baseSpeed; }

    public float getBaseSpeed() { return baseSpeed; }
}
