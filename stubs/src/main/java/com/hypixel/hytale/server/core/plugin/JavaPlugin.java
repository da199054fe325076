// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.HytaleServer;

import java.nio.file.Path;

/** Base of a plugin: the server calls setup(), then start(), and shutdown() when it stops. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final Logger logger = new Logger();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public Logger getLogger() { return logger; }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    /** The server's calls into the lifecycle. */
    public final void runSetup() { setup(); }

    public final void runStart() { start(); }

    public final void runShutdown() { shutdown(); }

    /** Prints the plugin's log lines as "[log] text". */
    public static class Logger {
        public Logger atInfo() { return this; }

        public void log(String message) { HytaleServer.print("[log] " + message); }
    }
}
