// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;

/** The server console as a command sender. */
public final class ConsoleSender implements CommandSender {
    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private ConsoleSender() {}

    @Override
    public void sendMessage(Message message) { HytaleServer.print("[console] " + message.plain()); }
}
