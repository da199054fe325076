// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

/** Registers a plugin's commands with the server's command manager. */
public class CommandRegistry {
    public void registerCommand(AbstractCommand command) { CommandManager.get().register(command); }
}
