/*
 * Holds a world name with position and rotation as plain public fields, which suits serialisation.
 * of() builds it from a TransformComponent, and position() and rotation() return new objects on
 * each call.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;

import org.joml.Vector3d;

public class Loc {
    public String world;
    public double x, y, z;
    public float pitch, yaw, roll;

    public Loc() {}

    public Loc(String world, double x, double y, double z, float pitch, float yaw, float roll) {
        this.world = world;
        this.x = x; this.y = y; this.z = z;
        this.pitch = pitch; this.yaw = yaw; this.roll = roll;
    }

    public static Loc of(String world, TransformComponent t) {
        Vector3d p = t.getPosition();
        Rotation3f r = t.getRotation();
        return new Loc(world, p.x(), p.y(), p.z(), r.pitch(), r.yaw(), r.roll());
    }

    public Vector3d position() { return new Vector3d(x, y, z); }
    public Rotation3f rotation() { return new Rotation3f(pitch, yaw, roll); }

    /**
     * Skips the square root, so callers compare against a squared radius (radius 5 means 25). The
     * world field is ignored.
     */
    public double distSq(Loc o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public String coords() {
        // Rounded down to the block, so -1.7 prints as -2.
        return (int)Math.floor(x) + ", " + (int)Math.floor(y) + ", " + (int)Math.floor(z);
    }
}
