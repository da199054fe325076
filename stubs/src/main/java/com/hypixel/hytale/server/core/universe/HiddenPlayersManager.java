// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.HytaleServer;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Whom one viewer no longer sees; every change is printed. */
public class HiddenPlayersManager {
    private final String viewerName;
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    public HiddenPlayersManager(String viewerName) { this.viewerName = viewerName; }

    public void hidePlayer(UUID uuid) {
        if (hidden.add(uuid)) HytaleServer.print("[" + viewerName + "] no longer sees " + nameOf(uuid));
    }

    public void showPlayer(UUID uuid) {
        if (hidden.remove(uuid)) HytaleServer.print("[" + viewerName + "] sees " + nameOf(uuid) + " again");
    }

    private static String nameOf(UUID uuid) {
        PlayerRef p = Universe.get().getPlayer(uuid);
        return p != null ? p.getUsername() : uuid.toString();
    }
}
