// Stand-in for the game server's command buffer; the plugin queues nothing on it.
package com.hypixel.hytale.component;

public class CommandBuffer<T> {
}
