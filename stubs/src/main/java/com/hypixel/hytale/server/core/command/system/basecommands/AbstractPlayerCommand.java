// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

/** A command only players may run; it runs on the player's world thread with the player's entity. */
public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String name, String description) { super(name, description); }

    protected AbstractPlayerCommand(String description) { super(description); }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    @Override
    public CompletableFuture<Void> run(CommandContext context) {
        if (!(context.sender() instanceof PlayerRef player)) {
            context.sendMessage(Message.raw("This command can only be used by a player."));
            return CompletableFuture.completedFuture(null);
        }
        World world = Universe.get().getWorld(player.getWorldUuid());
        Runnable task = () -> {
            Ref<EntityStore> ref = player.getReference();
            if (ref == null || !ref.isValid()) return;
            try {
                execute(context, ref.getStore(), ref, player, world);
            } catch (RuntimeException e) {
                HytaleServer.print("[log] command failed: " + e);
            }
        };
        if (world.isInThread()) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(task, world::execute);
    }
}
