// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

/** Told when a component of its type is added to, replaced in or removed from an entity. */
public abstract class RefChangeSystem<ECS, T extends Component<ECS>> {
    public abstract ComponentType<ECS, T> componentType();

    public abstract void onComponentAdded(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentSet(Ref<ECS> ref, T oldComponent, T newComponent, Store<ECS> store,
                                        CommandBuffer<ECS> commandBuffer);

    public abstract void onComponentRemoved(Ref<ECS> ref, T component, Store<ECS> store, CommandBuffer<ECS> commandBuffer);

    public Query<ECS> getQuery() { return Query.any(); }
}
