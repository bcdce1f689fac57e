// Stand-in for the game server's codec: decodes one value from its text form.
package com.hypixel.hytale.codec;

public interface Codec<T> {
    Codec<String> STRING = text -> text;

    T decode(String text);
}
