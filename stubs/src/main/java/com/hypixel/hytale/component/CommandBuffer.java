// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component;

/** Handed to systems while a store changes; gives them the store's read access. */
public class CommandBuffer<ECS> implements ComponentAccessor<ECS> {
    private final Store<ECS> store;

    public CommandBuffer(Store<ECS> store) { this.store = store; }

    @Override
    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        return store.getComponent(ref, type);
    }
}
