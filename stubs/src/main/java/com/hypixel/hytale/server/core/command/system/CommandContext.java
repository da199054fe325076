// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.Map;

/** One run of a command: who ran it and the parsed arguments. */
public class CommandContext {
    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> values;

    public CommandContext(CommandSender sender, Map<RequiredArg<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) { return (T) values.get(arg); }

    public void sendMessage(Message message) { sender.sendMessage(message); }

    public CommandSender sender() { return sender; }
}
