// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** A page built from UI documents whose buttons send event data, decoded through the page's codec. */
public abstract class InteractiveCustomUIPage<T> {
    protected final PlayerRef playerRef;
    private final CustomPageLifetime lifetime;
    private final BuilderCodec<T> codec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
                               Store<EntityStore> store);

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);

    /** Decodes a button's event data and hands it to the page. */
    public void receive(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        handleDataEvent(ref, store, codec.decode(data));
    }
}
