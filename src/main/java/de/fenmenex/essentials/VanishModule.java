/*
 * Hides vanished players from non-operator players and keeps that hiding in step as players join
 * or toggle vanish. The /vanish command flips the flag in the caller's PlayerData, marks it dirty
 * and calls applyVanish. applyVanish hides or shows that player for each other non-operator
 * online, optionally adds or removes invulnerability, and can send a fake quit or join message.
 * onJoin first hides already-vanished players from a non-operator joiner, then reapplies the
 * joiner's own vanish without an announcement. Every visibility change goes through hideFor or
 * showFor, which swallow exceptions.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/**
 * Vanish / invisibility.
 *
 * <p>A vanished player is hidden from every non-operator player (enforced via
 * {@code PlayerRef.getHiddenPlayersManager()}); operators still see them.
 *
 * <p>Vanish persists across reconnects (it lives in {@link PlayerData}).
 */
public class VanishModule {
    private final FenmenexEssentials plugin;

    public VanishModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    // --------------------------------------------------------------- register

    public void register() {
        plugin.registerCommand("vanish", name -> new VanishCommand(plugin, this, name));
    }

    // ------------------------------------------------------------------ join

    public void onJoin(PlayerRef player, PlayerData data, AddPlayerToWorldEvent ev) {
        // Hide already-vanished players from the joining player unless the
        // joining player is an operator.
        for (PlayerRef other : Universe.get().getPlayers()) {
            // The joining player is skipped so they are never hidden from themselves.
            if (other.getUuid().equals(player.getUuid())) continue;
            // getIfExists can return null for a player without loaded data, and such a player is
            // treated as not vanished.
            PlayerData od = plugin.players().getIfExists(other.getUuid());
            // The operator check here is on the joining viewer, not on the vanished player.
            if (od != null && od.vanished && !plugin.isOp(player.getUuid())) {
                hideFor(player, other.getUuid());
            }
        }
        if (data.vanished) {
            if (plugin.config().vanish.reminderOnJoin) {
                player.sendMessage(plugin.messages().msg("vanishReminder"));
            }
            // announce is false, so a reconnect re-hides the player from non-operators already
            // online without broadcasting a fake join message.
            applyVanish(player, true, false);
        }
    }

    private void hideFor(PlayerRef viewer, UUID target) {
        // Exceptions are swallowed so that one failing viewer does not stop the loops in onJoin
        // and applyVanish.
        try { viewer.getHiddenPlayersManager().hidePlayer(target); } catch (Exception ignored) {}
    }

    private void showFor(PlayerRef viewer, UUID target) {
        try { viewer.getHiddenPlayersManager().showPlayer(target); } catch (Exception ignored) {}
    }

    /** Toggles visibility of {@code player} for every non-op viewer online. */
    void applyVanish(PlayerRef player, boolean vanished, boolean announce) {
        final UUID uuid = player.getUuid();
        for (PlayerRef other : Universe.get().getPlayers()) {
            if (other.getUuid().equals(uuid)) continue;
            // Operators are skipped both when hiding and when showing, so their view never
            // changes.
            if (plugin.isOp(other.getUuid())) continue; // operators always see everyone
            if (vanished) hideFor(other, uuid);
            else showFor(other, uuid);
        }

        // Optional invulnerability while hidden.
        if (plugin.config().vanish.invulnerableWhileVanished) {
            // The component change is made in the callback, which receives the player's ref and
            // store, rather than here. The lambda reads the vanished parameter when it runs.
            plugin.tp().runOnPlayerWorld(player, (ref, store, world) -> {
                if (vanished) {
                    store.putComponent(ref, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
                } else {
                    store.removeComponent(ref, Invulnerable.getComponentType());
                }
            });
        }

        // Fake quit/join messages for regular players.
        if (announce && plugin.config().vanish.mimicJoinQuitMessages
                && plugin.config().joinQuit.customJoinMessage) {
            // A fake message needs announce plus both config flags. Vanishing sends the quit text
            // and unvanishing sends the join text, so regular players see what looks like a real
            // leave or arrival.
            Message m = vanished
                    ? plugin.messages().msg("quitMessage", "player", player.getUsername())
                    : plugin.messages().msg("joinMessage", "player", player.getUsername());
            for (PlayerRef other : Universe.get().getPlayers()) {
                if (other.getUuid().equals(uuid)) continue;
                // Operators get no fake message, since they can still see the player.
                if (plugin.isOp(other.getUuid())) continue;
                other.sendMessage(m);
            }
        }
    }

    // ----------------------------------------------------------------- /vanish

    /** {@code /vanish} - toggles the player's vanish state. */
    public static class VanishCommand extends EssCommand {
        private final VanishModule module;

        public VanishCommand(FenmenexEssentials plugin, VanishModule module, String name) {
            super(plugin, "vanish", name, "Become invisible to other players");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef player, World world) {
            PlayerData data = plugin.players().get(player.getUuid());
            // Toggles the stored flag, so a player who is not vanished (false) becomes vanished
            // (true) on the first /vanish.
            boolean nowVanished = !data.vanished;
            data.vanished = nowVanished;
            // The data is marked dirty after the flag changes and before visibility is applied.
            plugin.players().markDirty(player.getUuid());
            module.applyVanish(player, nowVanished, true);
            ctx.sendMessage(plugin.messages().msg(nowVanished ? "vanishEnabled" : "vanishDisabled"));
        }
    }
}
