// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component;

/** A handle to one entity in one store; invalid once the entity is removed. */
public final class Ref<ECS> {
    private final Store<ECS> store;
    private volatile boolean valid = true;

    Ref(Store<ECS> store) { this.store = store; }

    public Store<ECS> getStore() { return store; }

    public boolean isValid() { return valid; }

    void invalidate() { valid = false; }
}
