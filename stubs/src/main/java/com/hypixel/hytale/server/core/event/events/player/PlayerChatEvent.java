// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

/** A chat line on its way to its targets; each target is sent what the formatter makes of it. */
public class PlayerChatEvent {
    private final PlayerRef sender;
    private List<PlayerRef> targets;
    private String content;
    private boolean cancelled;
    private Formatter formatter;

    public PlayerChatEvent(PlayerRef sender, List<PlayerRef> targets, String content) {
        this.sender = sender;
        this.targets = targets;
        this.content = content;
        this.formatter = (viewer, text) -> Message.raw(sender.getUsername() + ": " + text);
    }

    public PlayerRef getSender() { return sender; }

    public List<PlayerRef> getTargets() { return targets; }

    public void setTargets(List<PlayerRef> targets) { this.targets = targets; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    public Formatter getFormatter() { return formatter; }

    public void setFormatter(Formatter formatter) { this.formatter = formatter; }

    public interface Formatter {
        Message format(PlayerRef viewer, String content);
    }
}
