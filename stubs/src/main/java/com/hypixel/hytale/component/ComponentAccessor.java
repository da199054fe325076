// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component;

/** Read access to an entity's components. */
public interface ComponentAccessor<ECS> {
    <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type);
}
