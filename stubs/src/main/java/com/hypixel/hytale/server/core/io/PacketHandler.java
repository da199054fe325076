// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/** A player's connection: packets written to it are printed unless an outbound filter drops them. */
public class PacketHandler {
    private final String playerName;
    private final Channel channel;
    private final Runnable onDisconnect;

    public PacketHandler(String playerName, InetSocketAddress remote, Runnable onDisconnect) {
        this.playerName = playerName;
        this.channel = new Channel(remote);
        this.onDisconnect = onDisconnect;
    }

    public void write(Packet packet) {
        if (PacketAdapters.dropsOutbound(this, packet)) return;
        HytaleServer.print("[" + playerName + "] packet " + packet);
    }

    public void disconnect(Message reason) {
        HytaleServer.print("[" + playerName + "] disconnected: " + reason.plain().replace("\n", " | "));
        onDisconnect.run();
    }

    public Channel getChannel() { return channel; }

    /** The network channel; here only its remote address. */
    public static final class Channel {
        private final InetSocketAddress remote;

        Channel(InetSocketAddress remote) { this.remote = remote; }

        public SocketAddress remoteAddress() { return remote; }
    }
}
