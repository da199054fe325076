/*
 * Adds the /back command, which returns a player to the first entry of the backHistory list in
 * their PlayerData. The command refuses with a message when the list is empty. Otherwise it hands
 * the move to gateTeleport under the key "back". The callback takes entry 0 off the list, saves
 * it, and teleports.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * /back — returns to the most recent entry of the player's
 * previous-location history.
 */
public class BackModule {

    private final FenmenexEssentials plugin;

    public BackModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    public void register() {
        plugin.registerCommand("back", name -> new BackCommand(plugin, name));
    }

    public static class BackCommand extends EssCommand {
        public BackCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "back", name, "Return to your previous location");
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                PlayerRef player, World world) {
            if (plugin.players().get(player.getUuid()).backHistory.isEmpty()) {
                ctx.sendMessage(plugin.messages().msg("backNoLocation"));
                return;
            }
            // The history is read and checked again inside the callback in case it was emptied
            // before gateTeleport invoked it.
            plugin.tp().gateTeleport(player, "back", (r, s, w) -> {
                PlayerData d = plugin.players().get(player.getUuid());
                if (d.backHistory.isEmpty()) return;
                // The entry is removed and marked dirty before the teleport runs, whatever its
                // outcome; the confirmation message is sent only when teleport returns true.
                Loc target = d.backHistory.remove(0);
                plugin.players().markDirty(player.getUuid());
                if (plugin.tp().teleport(r, s, w, player, target)) {
                    player.sendMessage(plugin.messages().msg("backTeleported"));
                }
            });
        }
    }
}
