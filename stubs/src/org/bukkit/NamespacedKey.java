/* Stand-in for Paper's NamespacedKey: only what vinfectio and the stand-in console call. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String getNamespace, String getKey) {
    /**
     * The key is not checked in this stub; Paper throws when it holds characters a key may not
     * have.
     */
    public NamespacedKey(JavaPlugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    /** Reads "namespace:key" or "key" (minecraft); null when either part holds other characters. */
    public static NamespacedKey fromString(String value) {
        String[] parts = value.split(":", -1);
        if (parts.length > 2) return null;
        NamespacedKey key = parts.length == 1 ? minecraft(parts[0]) : new NamespacedKey(parts[0].isEmpty() ? "minecraft" : parts[0], parts[1]);
        return key.getNamespace.matches("[a-z0-9._-]+") && key.getKey.matches("[a-z0-9/._-]+") ? key : null;
    }

    @Override
    public String toString() { return getNamespace + ":" + getKey; }
}
