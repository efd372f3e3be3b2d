/* Stand-in for Paper's Registry: only what vinfectio and the stand-in console call. */
package org.bukkit;

import java.util.Arrays;
import java.util.stream.Stream;

import org.bukkit.potion.PotionEffectType;

public final class Registry<T> {
    public static final Registry<PotionEffectType> MOB_EFFECT = new Registry<>(PotionEffectType.values());

    private final T[] entries;
    private Registry(T[] entries) { this.entries = entries; }

    public T get(NamespacedKey key) {
        return stream().filter(entry -> key.equals(((PotionEffectType) entry).getKey())).findFirst().orElse(null);
    }

    public Stream<T> stream() { return Arrays.stream(entries); }
}
