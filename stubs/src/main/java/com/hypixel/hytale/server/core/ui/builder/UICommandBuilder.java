// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

/** Records what a page or HUD asks the client to append, set and clear. */
public class UICommandBuilder {
    public enum Kind { APPEND, APPEND_INLINE, SET, CLEAR }

    /** One recorded command; selector is null for the root, value is a document path, markup or value. */
    public record Command(Kind kind, String selector, Object value) {}

    private final List<Command> commands = new ArrayList<>();

    public void append(String document) { commands.add(new Command(Kind.APPEND, null, document)); }

    public void append(String selector, String document) { commands.add(new Command(Kind.APPEND, selector, document)); }

    public void appendInline(String selector, String markup) {
        commands.add(new Command(Kind.APPEND_INLINE, selector, markup));
    }

    public void set(String selector, Object value) { commands.add(new Command(Kind.SET, selector, value)); }

    public void clear(String selector) { commands.add(new Command(Kind.CLEAR, selector, null)); }

    public List<Command> getCommands() { return commands; }
}
