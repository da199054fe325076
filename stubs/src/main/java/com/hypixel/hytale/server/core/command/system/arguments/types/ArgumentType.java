// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** How one argument is parsed; a greedy one takes the rest of the line. */
public final class ArgumentType<T> {
    private final String name;
    private final Function<String, T> parser;
    private final boolean greedy;

    ArgumentType(String name, Function<String, T> parser, boolean greedy) {
        this.name = name;
        this.parser = parser;
        this.greedy = greedy;
    }

    public T parse(String text) { return parser.apply(text); }

    public boolean isGreedy() { return greedy; }

    public String getName() { return name; }
}
