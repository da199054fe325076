// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.protocol;

/** A player's movement settings; written to the player as a packet of its own. */
public class MovementSettings implements Packet {
    public float mass;
    public FlyMode fly = FlyMode.Disabled;
    public float baseSpeed;

    public MovementSettings copy() {
        MovementSettings s = new MovementSettings();
        s.mass = mass;
        s.fly = fly;
        s.baseSpeed = baseSpeed;
        return s;
    }

    @Override
    public String toString() { return "MovementSettings fly=" + fly + " baseSpeed=" + baseSpeed; }
}
