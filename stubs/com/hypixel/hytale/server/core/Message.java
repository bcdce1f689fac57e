// Stand-in for the game server's chat/UI message: text and an optional colour.
package com.hypixel.hytale.server.core;

import java.awt.Color;

public class Message {
    private final String text;
    private Color color;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    public Message color(Color color) {
        this.color = color;
        return this;
    }

    @Override
    public String toString() {
        return color == null ? text : text + " " + String.format("#%06x", color.getRGB() & 0xffffff);
    }
}
