/* Stand-in for Paper's PotionEffectType: only what vinfectio and the stand-in console call. */
package org.bukkit.potion;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum PotionEffectType {
    SPEED, SLOWNESS, HASTE, STRENGTH, JUMP_BOOST, NAUSEA, REGENERATION, RESISTANCE, FIRE_RESISTANCE,
    BLINDNESS, NIGHT_VISION, HUNGER, WEAKNESS, POISON, WITHER, GLOWING, LEVITATION, DARKNESS;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
