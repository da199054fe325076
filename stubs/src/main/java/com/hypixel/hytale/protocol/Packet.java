// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.protocol;

/** Something the server writes to a player's connection. */
public interface Packet {
}
