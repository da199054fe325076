// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Operators hold every permission; other players hold the nodes granted to them. */
public class PermissionsModule {
    private static volatile PermissionsModule instance = new PermissionsModule();

    private final Set<UUID> operators = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return instance; }

    public static void reset() { instance = new PermissionsModule(); }

    public boolean hasPermission(UUID uuid, String node) {
        return operators.contains(uuid) || granted.getOrDefault(uuid, Set.of()).contains(node);
    }

    public void setOperator(UUID uuid, boolean op) {
        if (op) operators.add(uuid);
        else operators.remove(uuid);
    }

    public void grant(UUID uuid, String node) { granted.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(node); }
}
