// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

/** What kind of harm it was, by id (for example Fall or Drowning). */
public record DamageCause(String getId) {
}
