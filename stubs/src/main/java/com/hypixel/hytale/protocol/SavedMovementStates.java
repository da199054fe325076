// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.protocol;

/** The movement states a client keeps between sessions. */
public record SavedMovementStates(boolean flying) {
}
