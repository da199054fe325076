// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.RefChangeSystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entities and their components, with the registered systems told of every added or replaced component. */
public class Store<ECS> implements ComponentAccessor<ECS> {
    private final ECS externalData;
    private final List<RefChangeSystem<ECS, ?>> systems;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Component<ECS>>> entities = new ConcurrentHashMap<>();

    public Store(ECS externalData, List<RefChangeSystem<ECS, ?>> systems) {
        this.externalData = externalData;
        this.systems = systems;
    }

    public ECS getExternalData() { return externalData; }

    public Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>(holder.components));
        return ref;
    }

    /** Removes the entity and hands back its components. */
    public Holder<ECS> removeEntity(Ref<ECS> ref) {
        Holder<ECS> holder = new Holder<>();
        Map<ComponentType<ECS, ?>, Component<ECS>> removed = entities.remove(ref);
        if (removed != null) holder.components.putAll(removed);
        ref.invalidate();
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS>> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Component<ECS>> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public void addComponent(Ref<ECS> ref, ComponentType<ECS, ?> type, Component<ECS> component) {
        Component<ECS> old = components(ref).put(type, component);
        notify(ref, type, old, component);
    }

    public <T extends Component<ECS>> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        addComponent(ref, type, component);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void removeComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) {
        Component<ECS> old = components(ref).remove(type);
        if (old == null) return;
        for (RefChangeSystem system : systems) {
            if (system.componentType() == type) system.onComponentRemoved(ref, old, this, new CommandBuffer<>(this));
        }
    }

    private Map<ComponentType<ECS, ?>, Component<ECS>> components(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Component<ECS>> components = entities.get(ref);
        if (components == null) throw new IllegalStateException("entity is not in this store");
        return components;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void notify(Ref<ECS> ref, ComponentType<ECS, ?> type, Component<ECS> old, Component<ECS> now) {
        for (RefChangeSystem system : systems) {
            if (system.componentType() != type) continue;
            if (old == null) system.onComponentAdded(ref, now, this, new CommandBuffer<>(this));
            else system.onComponentSet(ref, old, now, this, new CommandBuffer<>(this));
        }
    }
}
