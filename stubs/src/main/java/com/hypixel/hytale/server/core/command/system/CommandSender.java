// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

/** Whoever runs a command: a player or the console. */
public interface CommandSender {
    void sendMessage(Message message);
}
