// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.math.vector;

/** Pitch, yaw and roll in degrees. */
public record Rotation3f(float pitch, float yaw, float roll) {
}
