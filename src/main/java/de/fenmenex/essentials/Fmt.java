/*
 * Turns text containing & codes into styled Message segments, or removes those codes. parse scans
 * the text once, keeping the current color, bold and italic state. When it meets a recognized
 * code, it saves the text buffered so far as a segment, then updates the style. colorOf supplies
 * the sixteen single-character colors. strip recognizes exactly the same codes, so its result
 * matches the text parse would display.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

/** &-color-code formatting: &0-&f, &#RRGGBB, and &l/&o/&r. */
public final class Fmt {
    private Fmt() {}

    /**
     * Matching ignores case, so "&A" and "&a" give the same color; a null result tells callers the
     * character is not a color code.
     */
    private static String colorOf(char code) {
        switch (Character.toLowerCase(code)) {
            case '0': return "#000000";
            case '1': return "#0000AA";
            case '2': return "#00AA00";
            case '3': return "#00AAAA";
            case '4': return "#AA0000";
            case '5': return "#AA00AA";
            case '6': return "#FFAA00";
            case '7': return "#AAAAAA";
            case '8': return "#555555";
            case '9': return "#5555FF";
            case 'a': return "#55FF55";
            case 'b': return "#55FFFF";
            case 'c': return "#FF5555";
            case 'd': return "#FF55FF";
            case 'e': return "#FFFF55";
            case 'f': return "#FFFFFF";
            default: return null;
        }
    }

    public static Message parse(String text) {
        if (text == null) return Message.empty();
        // Text without any '&' skips the scan and becomes a single unstyled message.
        if (text.indexOf('&') < 0) return Message.raw(text);

        List<Message> parts = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        String color = null;
        boolean bold = false, italic = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An '&' at the very end has no code after it and stays in the text as written.
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                String newColor = null;
                boolean applied = false;
                // There must be six characters after "&#": for "&#12ab34" at i=0, i+7=7 < 8 holds;
                // i += 7 plus the loop's i++ moves past the last hex digit.
                if (code == '#' && i + 7 < text.length()) {
                    String hex = text.substring(i + 2, i + 8);
                    if (hex.matches("[0-9a-fA-F]{6}")) { newColor = "#" + hex; applied = true; i += 7; }
                } else if (colorOf(code) != null) {
                    newColor = colorOf(code); applied = true; i += 1;
                } else if (code == 'l' || code == 'o' || code == 'r') {
                    applied = true; i += 1;
                }
                if (applied) {
                    // The buffered text is saved before the style changes, so it keeps the style
                    // it was typed under.
                    if (buf.length() > 0) { parts.add(segment(buf.toString(), color, bold, italic)); buf.setLength(0); }
                    // &l and &o only switch bold or italic on, and a new color leaves both as they
                    // are; only &r clears everything.
                    if (newColor != null) color = newColor;
                    else if (code == 'l') bold = true;
                    else if (code == 'o') italic = true;
                    else if (code == 'r') { color = null; bold = false; italic = false; }
                    continue;
                }
            }
            // Unknown codes such as "&z" stay in the text, '&' included.
            buf.append(c);
        }
        if (buf.length() > 0) parts.add(segment(buf.toString(), color, bold, italic));
        // Input made only of codes, e.g. "&a&l", produces no segments.
        if (parts.isEmpty()) return Message.empty();
        if (parts.size() == 1) return parts.get(0);
        return Message.join(parts.toArray(new Message[0]));
    }

    private static Message segment(String text, String color, boolean bold, boolean italic) {
        Message m = Message.raw(text);
        if (color != null) m = m.color(color);
        if (bold) m = m.bold(true);
        if (italic) m = m.italic(true);
        return m;
    }

    /** Strips color and style codes. */
    public static String strip(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // These checks repeat parse's, so the same codes are removed.
                if (code == '#' && i + 7 < text.length() && text.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                    i += 7; continue;
                }
                if (colorOf(code) != null || code == 'l' || code == 'o' || code == 'r') { i += 1; continue; }
            }
            out.append(c);
        }
        return out.toString();
    }
}
