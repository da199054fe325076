// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** Chat text: a styled run, or several joined. The console shows the plain text. */
public class Message {
    private final String text;
    private final List<Message> children = new ArrayList<>();
    private String color;
    private boolean bold;
    private boolean italic;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    public static Message empty() { return new Message(""); }

    public static Message join(Message... parts) {
        Message m = new Message("");
        m.children.addAll(List.of(parts));
        return m;
    }

    public Message color(String hex) {
        this.color = hex;
        return this;
    }

    public Message color(Color c) { return color(String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue())); }

    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Message italic(boolean italic) {
        this.italic = italic;
        return this;
    }

    /** The text with its parts joined and styles dropped. */
    public String plain() {
        StringBuilder sb = new StringBuilder(text);
        for (Message child : children) sb.append(child.plain());
        return sb.toString();
    }

    @Override
    public String toString() { return plain(); }
}
