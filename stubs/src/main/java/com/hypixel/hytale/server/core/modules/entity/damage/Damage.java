// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** One hit: its source (an entity, or none). */
public class Damage {
    private final Source source;

    public Damage(Source source) { this.source = source; }

    public Source getSource() { return source; }

    /** Where damage came from. */
    public interface Source {
    }

    /** Damage dealt by an entity. */
    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) { this.ref = ref; }

        public Ref<EntityStore> getRef() { return ref; }
    }
}
