// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import org.joml.Vector3d;

/** A connected player: identity, connection, and where the player's entity is now. */
public class PlayerRef implements Component<EntityStore>, CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private final HiddenPlayersManager hiddenPlayers;
    private volatile Ref<EntityStore> reference;
    private volatile UUID worldUuid;

    public PlayerRef(UUID uuid, String username, PacketHandler packetHandler) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = packetHandler;
        this.hiddenPlayers = new HiddenPlayersManager(username);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public boolean hasPermission(String node) { return PermissionsModule.get().hasPermission(uuid, node); }

    /**
     * The message is printed to the console under the player's name here, whereas the game
     * server's PlayerRef sends it to that player's client.
     */
    @Override
    public void sendMessage(Message message) { HytaleServer.print("[" + username + "] " + message.plain()); }

    public boolean isValid() {
        Ref<EntityStore> ref = reference;
        return ref != null && ref.isValid();
    }

    public Transform getTransform() {
        Ref<EntityStore> ref = reference;
        if (ref == null || !ref.isValid()) return null;
        TransformComponent tc = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        return tc == null ? null : new Transform(new Vector3d(tc.getPosition()), tc.getRotation());
    }

    public UUID getWorldUuid() { return worldUuid; }

    public Ref<EntityStore> getReference() { return reference; }

    /** Where the player's entity now lives; set by the server on join and on a move between worlds. */
    public void setReference(Ref<EntityStore> reference, UUID worldUuid) {
        this.reference = reference;
        this.worldUuid = worldUuid;
    }

    public PacketHandler getPacketHandler() { return packetHandler; }

    public HiddenPlayersManager getHiddenPlayersManager() { return hiddenPlayers; }
}
