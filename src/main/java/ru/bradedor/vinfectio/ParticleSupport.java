/*
 * Turns configured particle names and data strings into Bukkit particles and the data objects they
 * need, then spawns them around a player. The methods `type` and `data` do all parsing. `validate`
 * runs the same parsing with no location so bad settings fail early, and `hint` gives the example
 * text used when the data has the wrong shape. `spawn` parses the name and data again on every
 * call, passing a real location so location-bound data can be built.
 */
package ru.bradedor.vinfectio;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Vibration;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ru.bradedor.vinfectio.model.Infection;

public final class ParticleSupport {
    private ParticleSupport() {
    }

    /**
     * Matching ignores case, and the text "MINECRAFT:" is removed wherever it appears after
     * upper-casing, so "minecraft:dust" becomes DUST. An unknown name is rethrown with a localized
     * message followed by the raw value.
     */
    public static Particle type(String value) {
        try {
            return Particle.valueOf(value.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException(Messages.text("particle-support-unknown-particle") + value);
        }
    }

    /**
     * The built object is thrown away. Any exception from parsing reaches the caller, and
     * location-bound types are built from a placeholder or skipped.
     */
    public static void validate(String type, String data) {
        data(type(type), data, null);
    }

    /**
     * Chooses the example by the particle's data class. Any class not listed, including Float and
     * Integer, gets the generic number text.
     */
    public static String hint(String type) {
        Class<?> data = type(type).getDataType();
        if (data == Void.class) return Messages.text("particle-support-no-data-needed-default");
        if (data == BlockData.class) return Messages.text("particle-support-block-minecraft-stone-or-oak-log-axis-y");
        if (data == ItemStack.class) return Messages.text("particle-support-item-slime-ball");
        if (data == Particle.DustTransition.class) return Messages.text("particle-support-colors-and-size-55aa33-aa3322-1");
        if (data == Particle.DustOptions.class) return Messages.text("particle-support-color-and-size-55aa33-1");
        if (data == Particle.Spell.class) return Messages.text("particle-support-color-and-power-55aa33-1");
        if (data == Particle.Trail.class) return Messages.text("particle-support-color-and-duration-in-ticks-55aa33-20");
        if (data == Color.class) return Messages.text("particle-support-color-55aa33");
        if (data == Vibration.class) return Messages.text("particle-support-travel-duration-in-ticks-20");
        if (data == Particle.Geyser.class) return Messages.text("particle-support-water-height-in-blocks-integer-1");
        if (data == Particle.GeyserBase.class) return Messages.text("particle-support-water-height-integer-and-impulse-1-1");
        return Messages.text("particle-support-number-1-or-default");
    }

    /**
     * The whole string counts as "use defaults" when it is blank or equals "default" in any case,
     * and each branch then ignores `parts`. Otherwise the number of comma-separated parts must
     * match the type, for example "#55aa33,#aa3322,1" for a dust transition.
     */
    private static Object data(Particle particle, String raw, Location location) {
        Class<?> type = particle.getDataType();
        String[] parts = raw.trim().split(",");
        boolean useDefault = raw.isBlank() || raw.equalsIgnoreCase("default");
        // This is checked before any parsing, so data given for a particle that takes none is
        // silently ignored.
        if (type == Void.class) return null;
        if (type == BlockData.class) {
            return Bukkit.createBlockData(useDefault ? "minecraft:stone" : raw.trim().toLowerCase(Locale.ROOT));
        }
        if (type == ItemStack.class) {
            Material material = Material.matchMaterial(useDefault ? "SLIME_BALL" : raw.trim());
            if (material == null || !material.isItem() || material.isAir()) {
                throw new IllegalArgumentException(Messages.text("particle-support-unknown-item"));
            }
            return new ItemStack(material);
        }
        // Only the first part is read, so any extra parts are ignored.
        if (type == Color.class) return useDefault ? Color.LIME : color(parts[0]);
        if (type == Particle.DustTransition.class) {
            if (!useDefault && parts.length != 3) throw new IllegalArgumentException(hint(particle.name()));
            return new Particle.DustTransition(useDefault ? Color.LIME : color(parts[0]),
                useDefault ? Color.RED : color(parts[1]),
                useDefault ? 1F : (float) Validation.number(parts[2], 0.01D, 4.0D));
        }
        // Both types share a color plus a float from 0.01 to 4. For Spell the float is passed as
        // the second constructor argument.
        if (type == Particle.DustOptions.class || type == Particle.Spell.class) {
            if (!useDefault && parts.length != 2) throw new IllegalArgumentException(hint(particle.name()));
            Color color = useDefault ? Color.LIME : color(parts[0]);
            float size = useDefault ? 1F : (float) Validation.number(parts[1], 0.01D, 4.0D);
            return type == Particle.Spell.class ? new Particle.Spell(color, size) : new Particle.DustOptions(color, size);
        }
        if (type == Particle.Trail.class) {
            if (!useDefault && parts.length != 2) throw new IllegalArgumentException(hint(particle.name()));
            // The color comes from the first part and the tick count from the second, which is the
            // reverse of the order of the constructor arguments.
            int duration = useDefault ? 20 : Validation.integer(parts[1], 1, 1200);
            // With no location, the target is the origin of a null world, which is enough for
            // validation. When spawning, the target is one block above a center that is already
            // one block above the player's feet.
            return new Particle.Trail(location == null ? new Location(null, 0, 0, 0)
                : location.clone().add(0, 1, 0), useDefault ? Color.LIME : color(parts[0]), duration);
        }
        if (type == Particle.GeyserBase.class) {
            if (!useDefault && parts.length != 2) throw new IllegalArgumentException(hint(particle.name()));
            return new Particle.GeyserBase(useDefault ? 1 : Validation.integer(parts[0], 1, 64),
                useDefault ? 1F : (float) Validation.number(parts[1], 0D, 10D));
        }
        if (type == Particle.Geyser.class) {
            // The whole string is parsed as one integer, so "2,3" is rejected.
            return new Particle.Geyser(useDefault ? 1 : Validation.integer(raw, 1, 64));
        }
        if (type == Float.class) return useDefault ? 1F : (float) Validation.number(raw, 0D, 10D);
        if (type == Integer.class) return useDefault ? 10 : Validation.integer(raw, 0, 1200);
        if (type == Vibration.class) {
            // The duration is checked even during validation, but without a location no Vibration
            // is built and null is returned.
            int travel = useDefault ? 20 : Validation.integer(raw, 1, 1200);
            return location == null ? null : new Vibration(
                new Vibration.Destination.BlockDestination(location.clone().add(0, 2, 0)), travel);
        }
        throw new IllegalArgumentException(Messages.text("particle-support-particle-parameters-are-not-supported-yet") + type.getSimpleName());
    }

    /**
     * The string must be "#" followed by exactly six hex digits, with surrounding spaces allowed.
     * "#55aa33" becomes RGB 0x55AA33, that is red 85, green 170, blue 51. Every failure, including
     * a pattern mismatch, becomes the same localized format message.
     */
    private static Color color(String raw) {
        try {
            if (!raw.trim().matches("#[0-9a-fA-F]{6}")) throw new IllegalArgumentException();
            return Color.fromRGB(Integer.parseInt(raw.trim().substring(1), 16));
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException(Messages.text("particle-support-use-a-color-in-the-format-55aa33"));
        }
    }

    public static void spawn(Player player, Infection.Particles settings) {
        Particle particle = type(settings.type);
        // The particles are spawned in the player's world, not sent only to that player. The same
        // spread is used on all three axes.
        Location center = player.getLocation().add(0, 1, 0);
        player.getWorld().spawnParticle(particle, center, settings.count,
            settings.spread, settings.spread, settings.spread, settings.speed, data(particle, settings.data, center));
    }
}
