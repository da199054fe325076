// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<String> STRING = new ArgumentType<>("string", s -> s, false);
    public static final ArgumentType<String> GREEDY_STRING = new ArgumentType<>("text", s -> s, true);
    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", Integer::parseInt, false);

    private ArgTypes() {}
}
