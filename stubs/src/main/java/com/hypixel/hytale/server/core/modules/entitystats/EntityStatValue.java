// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entitystats;

/** One stat's current and maximum value. */
public class EntityStatValue {
    private volatile float value;
    private final float max;

    public EntityStatValue(float value, float max) {
        this.value = value;
        this.max = max;
    }

    public float get() { return value; }

    public float getMax() { return max; }

    void set(float value) { this.value = Math.max(0f, Math.min(max, value)); }
}
