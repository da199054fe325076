/*
 * Reacts to entity deaths through a ref-change system that the plugin's entity store runs when a
 * DeathComponent is added. Nothing happens until registerSystems installs the watcher. After that,
 * each death of an entity carrying a PlayerRef first records the death spot for /back when that is
 * enabled. If custom messages are on, it then works out the cause id and any player killer, picks
 * a message key with messageKeyFor, and sends the formatted message either to every online player
 * or to the dead player's world.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * Death awareness: custom death messages (broadcast to the world or server-wide) and /back
 * previous-location support. Detection is event-driven via an ECS ref-change system on the
 * entity store's {@link DeathComponent}; each feature only acts when enabled in config.
 */
public class DeathModule {

    /**
     * Owning plugin; the source of config, the teleport service that holds /back locations, and
     * the message formatter used below.
     */
    private final FenmenexEssentials plugin;

    public DeathModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    public void registerSystems() {
        // Without this registration no death events reach the module; the system is an inner class
        // so it reads the same plugin field.
        plugin.getEntityStoreRegistry().registerSystem(new DeathWatchSystem());
    }

    /**
     * Maps a death to a message key. A player killer always wins over the cause; otherwise the
     * lower-cased cause id is matched by substring and the first match decides. For example,
     * "fireball_explosion" yields deathFire because the fire check comes before the explosion
     * check, and an id matching nothing gives deathGeneric.
     */
    private String messageKeyFor(@Nullable String causeId, boolean byPlayer) {
        if (byPlayer) return "deathByPlayer";
        if (causeId == null) return "deathGeneric";
        String cause = causeId.toLowerCase();
        if (cause.contains("fall")) return "deathFall";
        if (cause.contains("drown")) return "deathDrowning";
        if (cause.contains("lava")) return "deathLava";
        if (cause.contains("fire") || cause.contains("burn")) return "deathFire";
        if (cause.contains("suffocat")) return "deathSuffocation";
        if (cause.contains("void")) return "deathVoid";
        if (cause.contains("expl")) return "deathExplosion";
        if (cause.contains("projectile") || cause.contains("arrow")) return "deathProjectile";
        if (cause.contains("poison")) return "deathPoison";
        if (cause.contains("starv")) return "deathStarvation";
        if (cause.contains("physical") || cause.contains("attack")) return "deathEntity";
        return "deathGeneric";
    }

    /** Fires whenever a {@link DeathComponent} is added to a player entity (i.e. on death). */
    public class DeathWatchSystem extends RefChangeSystem<EntityStore, DeathComponent> {

        @Override
        public ComponentType<EntityStore, DeathComponent> componentType() {
            // The component whose addition, replacement and removal this system is told about;
            // only the addition is handled.
            return DeathComponent.getComponentType();
        }

        @Override
        public void onComponentAdded(Ref<EntityStore> ref, DeathComponent death, Store<EntityStore> store,
                CommandBuffer<EntityStore> commandBuffer) {
            try {
                PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                // The query accepts every entity, so this check is what limits the handling to
                // players.
                if (playerRef == null) return; // not a player entity

                World world = store.getExternalData().getWorld();

                // /back: remember where they died (TP-based)
                if (plugin.config().back.saveOnDeath) {
                    // This runs before the custom-message check below, so /back works even with
                    // custom death messages off; nothing is saved when the entity has no transform
                    // or the store has no world.
                    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                    if (transform != null && world != null) {
                        plugin.tp().pushBack(playerRef.getUuid(), Loc.of(world.getName(), transform));
                    }
                }

                if (!plugin.config().death.customDeathMessages) return;

                String causeId = null;
                try {
                    // The cause lookup has its own guard so that a failure here leaves causeId
                    // null and still produces a generic message.
                    if (death.getDeathCause() != null) causeId = death.getDeathCause().getId();
                } catch (Exception ignored) {
                    // cause id may be unavailable; fall back to generic
                }
                String killer = null;
                try {
                    Damage info = death.getDeathInfo();
                    if (info != null && info.getSource() instanceof Damage.EntitySource) {
                        Ref<EntityStore> killerRef = ((Damage.EntitySource) info.getSource()).getRef();
                        if (killerRef != null && killerRef.isValid()) {
                            PlayerRef killerPlayer = store.getComponent(killerRef, PlayerRef.getComponentType());
                            // Only a still-valid killer entity that is a player with a different
                            // UUID counts; a player who killed themselves is treated like a
                            // non-player death and gets the cause-based message.
                            if (killerPlayer != null && !killerPlayer.getUuid().equals(playerRef.getUuid())) {
                                killer = killerPlayer.getUsername();
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // killer resolution is best-effort; fall back to cause-based message
                }

                boolean byPlayer = killer != null;
                // The killer placeholder is filled with "?" when no player killer was found, so
                // templates for non-player deaths still receive a value for it.
                Message message = plugin.messages().msg(messageKeyFor(causeId, byPlayer),
                        "player", playerRef.getUsername(), "killer", byPlayer ? killer : "?");

                // broadcast to the whole server or to the player's current world only
                if (plugin.config().death.broadcastToAllWorlds) {
                    // Server-wide mode sends to every player the universe lists; otherwise only
                    // players in the dead player's world receive it, and nothing is sent when the
                    // world is unknown.
                    for (PlayerRef onlinePlayer : Universe.get().getPlayers()) {
                        onlinePlayer.sendMessage(message);
                    }
                } else if (world != null) {
                    for (PlayerRef inWorld : world.getPlayerRefs()) {
                        inWorld.sendMessage(message);
                    }
                }
            } catch (Exception ignored) {
                // death handling must never break the entity store
            }
        }

        @Override
        public void onComponentSet(Ref<EntityStore> ref, DeathComponent oldC, DeathComponent newC,
                Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            // not used — death handling keys off component *added* (on death)
        }

        @Override
        public void onComponentRemoved(Ref<EntityStore> ref, DeathComponent death, Store<EntityStore> store,
                CommandBuffer<EntityStore> commandBuffer) {
            // not used
        }

        @Nullable
        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();
        }
    }
}
