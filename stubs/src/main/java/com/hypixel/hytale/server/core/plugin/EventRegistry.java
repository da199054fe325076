// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A plugin's event handlers by event class. */
public class EventRegistry {
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> void register(Class<E> type, Consumer<E> handler) {
        handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
    }

    /** Global handlers see the event whatever world it happens in; here every handler does. */
    public <E> void registerGlobal(Class<E> type, Consumer<E> handler) { register(type, handler); }

    public void dispatch(Object event) {
        for (Consumer<Object> handler : handlers.getOrDefault(event.getClass(), List.of())) handler.accept(event);
    }
}
