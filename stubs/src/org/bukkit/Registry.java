/* Stand-in for Paper's Registry: only what vinfectio and the stand-in console call. */
package org.bukkit;

import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Stream;

import org.bukkit.potion.PotionEffectType;

/**
 * A final class here, where Bukkit's Registry is an interface.
 */
public final class Registry<T> {
    public static final Registry<PotionEffectType> MOB_EFFECT = new Registry<>(PotionEffectType.values(), PotionEffectType::getKey);

    private final T[] entries;
    private final Function<T, NamespacedKey> keys;

    private Registry(T[] entries, Function<T, NamespacedKey> keys) { this.entries = entries; this.keys = keys; }

    public T get(NamespacedKey key) { return stream().filter(entry -> key.equals(keys.apply(entry))).findFirst().orElse(null); }

    public Stream<T> stream() { return Arrays.stream(entries); }
}
