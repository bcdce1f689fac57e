// Stand-in for the game server's keyed codec: one named field of an encoded object.
package com.hypixel.hytale.codec;

import java.util.Map;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;
    private final boolean required;

    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
        this.required = required;
    }

    /** The decoded field, or null when it is absent and optional. */
    public T get(Map<String, String> data) {
        String text = data.get(key);
        if (text == null && required) throw new IllegalArgumentException("missing key " + key);
        return text == null ? null : codec.decode(text);
    }
}
