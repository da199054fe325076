// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core;

public enum NameMatching {
    EXACT_IGNORE_CASE;

    public boolean matches(String name, String query) { return name.equalsIgnoreCase(query); }
}
