// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.protocol;

/** What a player's body is doing right now. */
public class MovementStates {
    public volatile boolean flying;
}
