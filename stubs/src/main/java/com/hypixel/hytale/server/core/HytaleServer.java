// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core;

import java.io.PrintStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** The server's shared scheduler (real time) and the console output everything is printed to. */
public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "scheduler");
        t.setDaemon(true);
        return t;
    });

    private static volatile PrintStream out = System.out;

    private HytaleServer() {}

    public static void setOutput(PrintStream stream) { out = stream; }

    public static synchronized void print(String line) {
        out.println(line);
        out.flush();
    }
}
