// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Added to an entity when it dies. */
public class DeathComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>("Death");

    private final DamageCause deathCause;
    private final Damage deathInfo;

    public DeathComponent(DamageCause deathCause, Damage deathInfo) {
        this.deathCause = deathCause;
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() { return TYPE; }

    public DamageCause getDeathCause() { return deathCause; }

    public Damage getDeathInfo() { return deathInfo; }
}
