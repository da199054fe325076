// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.codec;

/** Turns the text value an event binding sends into a field value. */
public interface Codec<T> {
    Codec<String> STRING = value -> value;

    T decode(String value);
}
