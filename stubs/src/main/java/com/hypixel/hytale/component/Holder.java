// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The components of an entity that is about to be added to a store. */
public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Component<ECS>> components = new LinkedHashMap<>();

    public <T extends Component<ECS>> void addComponent(ComponentType<ECS, T> type, T component) {
        components.put(type, component);
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> T getComponent(ComponentType<ECS, T> type) {
        return (T) components.get(type);
    }
}
