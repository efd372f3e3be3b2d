/*
 * Checks user input and infection definitions, returning normalised values and throwing
 * IllegalArgumentException with a localized message at the first bad value. definition checks only
 * bounds and text rules. runtime runs definition first, then resolves effect types through the
 * server registry and calls the particle and stage-extra runtime checks.
 */
package ru.bradedor.vinfectio;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.potion.PotionEffectType;

import ru.bradedor.vinfectio.model.Infection;

public final class Validation {
    private Validation() {
    }

    public static String targetPlayer(String input) {
        if (input == null) throw new IllegalArgumentException(Messages.text("validation-enter-an-account-name-or-for-everyone"));
        String value = input.trim();
        // An empty value, "*" and the Cyrillic word all normalise to the empty string. Any other
        // value must be a 1 to 16 character name made of Latin letters, digits or underscores.
        if (value.isEmpty() || value.equals("*") || value.equalsIgnoreCase("все")) return "";
        if (!value.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IllegalArgumentException(Messages.text("validation-enter-a-name-1-16-latin-letters-digits-or-uuids-are-not-used"));
        }
        return value;
    }

    public static String name(String input) {
        String value = input.trim();
        // Length is counted after trimming. Control characters, '§', double quotes and backslashes
        // are refused.
        if (value.isEmpty() || value.length() > 48 || value.chars()
                .anyMatch(character -> Character.isISOControl(character) || character == '§'
                        || character == '"' || character == '\\')) {
            throw new IllegalArgumentException(Messages.text("validation-name-1-48-characters-no-quotes-backslashes-control-characters"));
        }
        return value;
    }

    public static double number(String input, double minimum, double maximum) {
        try {
            // Accepts a comma as the decimal point. Values that are out of range or not finite
            // fail inside range with its own message; only unparseable text gets the "enter a
            // number" message.
            return range(Double.parseDouble(input.trim().replace(',', '.')), minimum, maximum);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(Messages.text("validation-enter-a-number-from") + minimum + Messages.text("validation-to") + maximum + ".");
        }
    }

    public static int integer(String input, int minimum, int maximum) {
        double value = number(input, minimum, maximum);
        // Fractions are rejected after the range check, so "2.5" fails even when both 2 and 3 are
        // allowed.
        if (value != Math.floor(value)) throw new IllegalArgumentException(Messages.text("validation-an-integer-is-required"));
        return (int) value;
    }

    public static double range(double value, double minimum, double maximum) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new IllegalArgumentException(Messages.text("validation-the-value-must-be-from") + minimum + Messages.text("validation-to") + maximum + ".");
        }
        return value;
    }

    public static PotionEffectType effectType(String input) {
        // The input is lowercased first. Text that is not a valid key gives null and is reported
        // as an unknown effect.
        var key = NamespacedKey.fromString(input.toLowerCase(Locale.ROOT));
        var result = key == null ? null : Registry.MOB_EFFECT.get(key);
        if (result == null) throw new IllegalArgumentException(Messages.text("validation-unknown-effect") + input);
        return result;
    }

    /**
     * Checks run in order and stop at the first failure: the name, 1 to 10 stages, a sneeze
     * interval of at least 1,000 ms, chances from 0 to 100, a radius of 0.1 to 64, and then each
     * stage with its effects and particles.
     */
    public static void definition(Infection infection) {
        name(infection.name);
        range(infection.stages.size(), 1, 10);
        range(infection.sneezeInterval, 1_000, TimeSpan.MAX);
        range(infection.sneezeChance, 0, 100);
        range(infection.transmissionChance, 0, 100);
        range(infection.radius, 0.1, 64);
        for (var stage : infection.stages) {
            StageExtras.validate(stage);
            name(stage.name);
            // A stage duration of 0 is allowed, unlike effect and particle timings, which need at
            // least 1,000 ms.
            range(stage.duration, 0, TimeSpan.MAX);
            for (var effect : stage.effects) {
                // The normalised result is discarded; the call only checks the value.
                targetPlayer(effect.targetPlayer);
                range(effect.level, 1, 256);
                range(effect.chance, 0, 100);
                range(effect.interval, 1_000, TimeSpan.MAX);
                range(effect.duration, 1_000, TimeSpan.MAX);
            }
            for (var particle : stage.particles) {
                targetPlayer(particle.targetPlayer);
                range(particle.interval, 1_000, TimeSpan.MAX);
                range(particle.count, 1, 1_000);
                range(particle.spread, 0, 16);
                range(particle.speed, 0, 10);
            }
        }
    }

    public static void runtime(Infection infection) {
        definition(infection);
        for (var stage : infection.stages) {
            StageExtras.validateRuntime(stage);
            for (var effect : stage.effects) effectType(effect.type);
            for (var particle : stage.particles) {
                ParticleSupport.validate(particle.type, particle.data);
            }
        }
    }
}
