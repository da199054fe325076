// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component;

/** Identifies one kind of component in a store. */
public final class ComponentType<ECS, T extends Component<ECS>> {
    private final String name;

    public ComponentType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
