// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The worlds and the players online. */
public class Universe {
    private static volatile Universe instance = new Universe();

    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() { return instance; }

    public static void reset() { instance = new Universe(); }

    public List<PlayerRef> getPlayers() { return List.copyOf(players); }

    public int getPlayerCount() { return players.size(); }

    public PlayerRef getPlayer(UUID uuid) {
        for (PlayerRef p : players) if (p.getUuid().equals(uuid)) return p;
        return null;
    }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (PlayerRef p : players) if (matching.matches(p.getUsername(), name)) return p;
        return null;
    }

    public World getWorld(UUID uuid) {
        for (World w : worlds.values()) if (w.getUuid().equals(uuid)) return w;
        return null;
    }

    public World getWorld(String name) { return name == null ? null : worlds.get(name.toLowerCase()); }

    public void addWorld(World world) { worlds.put(world.getName().toLowerCase(), world); }

    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    public void addPlayer(PlayerRef player) { players.add(player); }

    public void removePlayer(PlayerRef player) { players.remove(player); }
}
