// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

/** A server text the client shows from its own translations, named by messageId. */
public class ServerMessage implements Packet {
    public final Text message;

    public ServerMessage(String messageId, String param) { this.message = new Text(messageId, param); }

    public static class Text {
        public final String messageId;
        public final String param;

        Text(String messageId, String param) {
            this.messageId = messageId;
            this.param = param;
        }
    }

    @Override
    public String toString() { return "ServerMessage " + message.messageId + " " + message.param; }
}
