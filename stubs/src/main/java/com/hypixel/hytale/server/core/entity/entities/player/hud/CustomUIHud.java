// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A HUD element built from inline markup; show() and update() print what it shows and where. */
public abstract class CustomUIHud {
    private static final Pattern ANCHOR = Pattern.compile("Anchor: \\(([^)]*)\\)");
    private static final Pattern TEXT = Pattern.compile("Text: \"([^\"]*)\"");

    private final PlayerRef playerRef;
    private final String id;

    protected CustomUIHud(PlayerRef playerRef, String id) {
        this.playerRef = playerRef;
        this.id = id;
    }

    protected abstract void build(UICommandBuilder commands);

    public void show() {
        UICommandBuilder commands = new UICommandBuilder();
        build(commands);
        for (UICommandBuilder.Command c : commands.getCommands()) {
            if (c.kind() != UICommandBuilder.Kind.APPEND_INLINE) continue;
            String markup = (String) c.value();
            Matcher anchor = ANCHOR.matcher(markup);
            Matcher text = TEXT.matcher(markup);
            print("shows " + (text.find() ? text.group(1) : "") + (anchor.find() ? " at " + anchor.group(1) : ""));
        }
    }

    public void update(boolean clear, UICommandBuilder commands) {
        for (UICommandBuilder.Command c : commands.getCommands()) {
            if (c.kind() == UICommandBuilder.Kind.SET) print("shows " + c.value());
        }
    }

    private void print(String text) { HytaleServer.print("[" + playerRef.getUsername() + "] hud " + id + " " + text); }
}
