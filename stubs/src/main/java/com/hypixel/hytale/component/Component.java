// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component;

/** A piece of entity state kept in a Store. */
public interface Component<ECS> {
}
