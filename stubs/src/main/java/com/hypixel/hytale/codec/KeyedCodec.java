// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.codec;

/** A codec bound to the key it reads from the event data. */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;
    private final boolean mayBeAbsent;

    /** mayBeAbsent: event data without the key leaves the field as it is, instead of failing. */
    public KeyedCodec(String key, Codec<T> codec, boolean mayBeAbsent) {
        this.key = key;
        this.codec = codec;
        this.mayBeAbsent = mayBeAbsent;
    }

    /** Decodes the key's value into the setter; an absent key is skipped when allowed, else an error. */
    public boolean decodeInto(java.util.Map<String, String> data, java.util.function.Consumer<T> into) {
        String value = data.get(key);
        if (value == null) {
            if (!mayBeAbsent) throw new IllegalArgumentException("missing key " + key);
            return false;
        }
        into.accept(codec.decode(value));
        return true;
    }
}
