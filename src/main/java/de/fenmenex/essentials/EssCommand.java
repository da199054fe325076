package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Shared base for player commands: gates on the command's enabled flag and the
 * {@link FenmenexEssentials#allowed} check; subcommands extend this too so they go through
 * the same gate.
 */
public abstract class EssCommand extends AbstractPlayerCommand {

    protected final FenmenexEssentials plugin;
    /**
     * Config key used for the enabled/allowed checks and for logging. It can differ from the
     * registered command name.
     */
    protected final String key;

    protected EssCommand(FenmenexEssentials plugin, String key, String name, String description) {
        super(name, description);
        // Access is decided by the config and allowed checks in execute, not by a permission node.
        requireNoPermission();
        this.plugin = plugin;
        this.key = key;
    }

    protected EssCommand(FenmenexEssentials plugin, String key, String description) {
        super(description);
        requireNoPermission();
        this.plugin = plugin;
        this.key = key;
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The disabled check runs first, so a disabled command reports commandDisabled even to
        // players who lack permission.
        if (!plugin.config().enabled(key)) {
            ctx.sendMessage(plugin.messages().msg("commandDisabled"));
            return;
        }
        if (!plugin.allowed(key, playerRef)) {
            ctx.sendMessage(plugin.messages().msg("noPermission"));
            return;
        }
        // Exceptions from exec are logged and swallowed, so the player gets no reply on failure.
        try {
            exec(ctx, store, ref, playerRef, world);
        } catch (Exception e) {
            plugin.log("Command /" + key + " failed: " + e);
        }
    }

    protected abstract void exec(CommandContext ctx, Store<EntityStore> store,
                                 Ref<EntityStore> ref, PlayerRef playerRef, World world);
}
