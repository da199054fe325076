// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Where an entity's head looks. */
public class HeadRotation implements Component<EntityStore> {
    private static final ComponentType<EntityStore, HeadRotation> TYPE = new ComponentType<>("HeadRotation");

    private volatile Rotation3f rotation;

    public HeadRotation(Rotation3f rotation) { this.rotation = rotation; }

    public static ComponentType<EntityStore, HeadRotation> getComponentType() { return TYPE; }

    public Rotation3f getRotation() { return rotation; }

    public void setRotation(Rotation3f rotation) { this.rotation = rotation; }
}
