// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A player is leaving the server. */
public class PlayerDisconnectEvent {
    private final PlayerRef playerRef;

    public PlayerDisconnectEvent(PlayerRef playerRef) { this.playerRef = playerRef; }

    public PlayerRef getPlayerRef() { return playerRef; }
}
