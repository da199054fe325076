// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.codec;

/** A codec bound to the key it reads from the event data. */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;
    private final boolean required;

    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
        this.required = required;
    }

    public String getKey() { return key; }

    /** Decodes the key's value; a missing required key is an error, a missing optional one is skipped. */
    public boolean decodeInto(java.util.Map<String, String> data, java.util.function.Consumer<T> into) {
        String value = data.get(key);
        if (value == null) {
            if (required) throw new IllegalArgumentException("missing key " + key);
            return false;
        }
        into.accept(codec.decode(value));
        return true;
    }
}
