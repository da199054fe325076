// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command that runs at once on the caller's thread, for players and the console alike. */
public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String description) { super(name, description); }

    protected CommandBase(String description) { super(description); }

    protected abstract void executeSync(CommandContext context);

    @Override
    public CompletableFuture<Void> run(CommandContext context) {
        executeSync(context);
        return CompletableFuture.completedFuture(null);
    }
}
