// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records which element sends which event data. */
public class UIEventBuilder {
    private final Map<String, EventData> bindings = new LinkedHashMap<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.put(selector, data);
    }

    public Map<String, EventData> getBindings() { return bindings; }
}
