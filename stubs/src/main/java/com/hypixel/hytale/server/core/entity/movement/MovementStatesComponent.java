// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** What the player's client reports it is doing (flying, ...). */
public class MovementStatesComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE = new ComponentType<>("MovementStates");

    private final MovementStates states = new MovementStates();

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() { return TYPE; }

    public MovementStates getMovementStates() { return states; }
}
