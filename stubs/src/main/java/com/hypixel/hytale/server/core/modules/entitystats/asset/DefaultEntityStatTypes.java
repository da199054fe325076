// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

/** Indexes of the stats every entity has. */
public final class DefaultEntityStatTypes {
    private DefaultEntityStatTypes() {}

    public static int getHealth() { return 0; }
}
