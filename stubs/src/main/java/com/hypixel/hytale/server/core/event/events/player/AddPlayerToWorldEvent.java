// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's entity is being placed into a world. */
public class AddPlayerToWorldEvent {
    private final Holder<EntityStore> holder;
    private volatile boolean broadcastJoinMessage = true;

    public AddPlayerToWorldEvent(Holder<EntityStore> holder) { this.holder = holder; }

    public Holder<EntityStore> getHolder() { return holder; }

    public void setBroadcastJoinMessage(boolean broadcast) { this.broadcastJoinMessage = broadcast; }

    public boolean shouldBroadcastJoinMessage() { return broadcastJoinMessage; }
}
