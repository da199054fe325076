// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.io.adapter;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

/** Outbound packet filters: a filter that returns true drops the packet. */
public final class PacketAdapters {
    private static final List<BiPredicate<PacketHandler, Packet>> OUTBOUND = new CopyOnWriteArrayList<>();

    private PacketAdapters() {}

    public static void registerOutbound(BiPredicate<PacketHandler, Packet> filter) { OUTBOUND.add(filter); }

    public static boolean dropsOutbound(PacketHandler handler, Packet packet) {
        for (BiPredicate<PacketHandler, Packet> filter : OUTBOUND) {
            if (filter.test(handler, packet)) return true;
        }
        return false;
    }

    public static void reset() { OUTBOUND.clear(); }
}
