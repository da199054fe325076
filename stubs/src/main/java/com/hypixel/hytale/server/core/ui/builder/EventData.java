// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/** The key/value pairs a button sends back when activated. */
public class EventData {
    private final Map<String, String> values = new LinkedHashMap<>();

    public static EventData of(String key, String value) { return new EventData().append(key, value); }

    public EventData append(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String> values() { return values; }
}
