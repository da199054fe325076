// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** An entity's position and body rotation. */
public class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>("Transform");

    private final Vector3d position;
    private volatile Rotation3f rotation;

    public TransformComponent(Vector3d position, Rotation3f rotation) {
        this.position = position;
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }

    public Vector3d getPosition() { return position; }

    public Rotation3f getRotation() { return rotation; }

    public void setRotation(Rotation3f rotation) { this.rotation = rotation; }
}
