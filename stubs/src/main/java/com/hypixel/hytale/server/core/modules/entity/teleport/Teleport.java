// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** A teleport order: added to an entity, the server moves it (to another world when one is named). */
public class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>("Teleport");

    private final World world;
    private final Transform target;

    private Teleport(World world, Transform target) {
        this.world = world;
        this.target = target;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() { return TYPE; }

    public static Teleport createForPlayer(Vector3d position, Rotation3f rotation) {
        return new Teleport(null, new Transform(position, rotation));
    }

    public static Teleport createForPlayer(World world, Transform target) { return new Teleport(world, target); }

    /** The target world, or null for the entity's own world. */
    public World getWorld() { return world; }

    public Transform getTarget() { return target; }
}
