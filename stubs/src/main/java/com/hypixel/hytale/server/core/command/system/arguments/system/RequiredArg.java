// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** A named argument a command usage requires. */
public final class RequiredArg<T> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArg(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public ArgumentType<T> getType() { return type; }
}
