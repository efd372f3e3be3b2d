/* Stand-in for Paper's PersistentDataContainer: only what vinfectio and the stand-in console call. */
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, value); }
    /**
     * A value stored under another type gives null here; Paper throws IllegalArgumentException.
     */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) { return type.type.isInstance(values.get(key)) ? type.type.cast(values.get(key)) : null; }
    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) { return get(key, type) != null; }
    public void remove(NamespacedKey key) { values.remove(key); }
}
