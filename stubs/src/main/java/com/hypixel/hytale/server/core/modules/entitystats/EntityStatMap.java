// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An entity's stats by index; health reaching 0 calls the death hook the server set. */
public class EntityStatMap implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>("EntityStatMap");

    private final Map<Integer, EntityStatValue> stats = new ConcurrentHashMap<>();
    private final Runnable onDeath;

    public EntityStatMap(float maxHealth, Runnable onDeath) {
        // Only health is stored here, so get returns null for any other stat index, whereas the
        // server's map holds every registered stat type.
        stats.put(DefaultEntityStatTypes.getHealth(), new EntityStatValue(maxHealth, maxHealth));
        this.onDeath = onDeath;
    }

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() { return TYPE; }

    public EntityStatValue get(int index) { return stats.get(index); }

    public void setStatValue(int index, float value) {
        EntityStatValue stat = stats.get(index);
        if (stat == null) return;
        stat.set(value);
        if (index == DefaultEntityStatTypes.getHealth() && stat.get() <= 0f) onDeath.run();
    }

    public void maximizeStatValue(int index) {
        EntityStatValue stat = stats.get(index);
        if (stat != null) stat.set(stat.getMax());
    }
}
