// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A window opened beside a page. */
public abstract class Window {
    private volatile boolean open = true;

    /** Called when the player closes the window. */
    public void onClose0(Ref<EntityStore> ref, ComponentAccessor<EntityStore> componentAccessor) { open = false; }

    public boolean isOpen() { return open; }
}
