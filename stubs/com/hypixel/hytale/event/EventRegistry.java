// Stand-in for the game server's event registry: keyed, unkeyed and global listeners.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistry {
    private record Listener(Class<?> type, String key, boolean global, Consumer<Object> consumer) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private <E> void add(Class<E> type, String key, boolean global, Consumer<E> consumer) {
        listeners.add(new Listener(type, key, global, (Consumer<Object>) consumer));
    }

    public <E> void register(Class<E> type, String key, Consumer<E> consumer) { add(type, key, false, consumer); }

    public <E> void register(Class<E> type, Consumer<E> consumer) { add(type, null, false, consumer); }

    public <E> void registerGlobal(Class<E> type, Consumer<E> consumer) { add(type, null, true, consumer); }

    /** Global listeners get every key; the others get events raised with their key (null: no key). */
    public void dispatch(String key, Object event) {
        for (Listener l : listeners)
            if (l.type.isInstance(event) && (l.global || Objects.equals(l.key, key))) l.consumer.accept(event);
    }
}
