// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating
}
