/*
 * Copies a stage's optional extras (sunlight, controls, vulnerability, flight and block rules)
 * between a Bukkit configuration section and an Infection.Stage, then checks them. read fills
 * fields on the stage's existing sub-objects and falls back to defaults for missing keys. write
 * puts them back under the same paths. validate checks numeric ranges only. validateRuntime parses
 * each block rule's strings through the server's block registry, so it needs a running Bukkit
 * server.
 */
package ru.bradedor.vinfectio;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;

import ru.bradedor.vinfectio.model.Infection;

/**
 * Holds only static helpers; the private constructor stops anyone from creating an instance.
 */
final class StageExtras {
    private StageExtras() {}

    /**
     * Each special section is optional; when one is absent, that part of target keeps whatever
     * values it already had. Blocked actions and block rules are added to target's collections
     * without clearing them first.
     */
    static void read(ConfigurationSection stage, Infection.Stage target) {
        ConfigurationSection sun = stage.getConfigurationSection("special.sunlight");
        if (sun != null) {
            activation(sun, target.sunlight);
            target.sunlight.fireDuration = sun.getLong("fire-duration-ms", 8000);
            target.sunlight.damageMultiplier = sun.getDouble("damage-multiplier", 1.0);
            target.sunlight.helmetProtects = sun.getBoolean("helmet-protects", true);
            target.sunlight.rainProtects = sun.getBoolean("rain-protects", true);
            target.sunlight.minimumSkyLight = sun.getInt("minimum-sky-light", 15);
            target.sunlight.dayStart = sun.getInt("day-start", 0);
            target.sunlight.dayEnd = sun.getInt("day-end", 12300);
        }
        ConfigurationSection controls = stage.getConfigurationSection("special.controls");
        if (controls != null) {
            activation(controls, target.controls);
            // Names are upper-cased with Locale.ROOT, so "jump" becomes JUMP on any server locale;
            // an unknown name makes Enum.valueOf throw IllegalArgumentException.
            for (String action : controls.getStringList("blocked-actions")) target.controls.blocked.add(Infection.ControlAction.valueOf(action.toUpperCase(Locale.ROOT)));
            // Without a default, getBoolean returns false when the key is missing.
            target.controls.invertWasd = controls.getBoolean("invert-wasd");
            target.controls.movementScale = controls.getDouble("movement-scale", 1.0);
        }
        ConfigurationSection vulnerability = stage.getConfigurationSection("special.vulnerability");
        if (vulnerability != null) {
            activation(vulnerability, target.vulnerability);
            target.vulnerability.smitePerLevel = vulnerability.getDouble("smite-bonus-per-level", 2.5);
            target.vulnerability.arthropodsPerLevel = vulnerability.getDouble("arthropods-bonus-per-level", 2.5);
        }
        ConfigurationSection flight = stage.getConfigurationSection("special.flight");
        if (flight != null) {
            activation(flight, target.flight);
            target.flight.classic = flight.getBoolean("classic", true);
            target.flight.maxHeight = flight.getDouble("max-height", 20);
            target.flight.flightTime = flight.getLong("flight-time-ms", 60000);
            target.flight.cooldown = flight.getLong("cooldown-ms", 30000);
        }
        ConfigurationSection blocks = stage.getConfigurationSection("block-rules");
        if (blocks != null) {
            for (String id : blocks.getKeys(false)) {
                ConfigurationSection c = blocks.getConfigurationSection(id);
                // A key under block-rules whose value is a scalar instead of a section is
                // rejected, and its id is appended to the message.
                if (c == null) throw new IllegalArgumentException(Messages.text("stage-extras-invalid-block-rule") + id);
                Infection.BlockRule rule = new Infection.BlockRule(id);
                rule.targetPlayer = Validation.targetPlayer(c.getString("target-player", ""));
                // Block rules start disabled unless "enabled" is set, while mode defaults to SPAWN
                // and position to NEAR.
                rule.enabled = c.getBoolean("enabled");
                rule.mode = Infection.BlockMode.valueOf(c.getString("mode", "SPAWN").toUpperCase(Locale.ROOT));
                rule.position = Infection.BlockPosition.valueOf(c.getString("position", "NEAR").toUpperCase(Locale.ROOT));
                // Kept as raw text here; it is parsed only later by blockData, through
                // validateRuntime.
                rule.data = c.getString("block-data", "minecraft:cobweb");
                rule.replaceOnly = c.getString("replace-only", "*");
                // Block rules default to a 3000 ms interval, shorter than the 30000 ms default
                // that activation uses.
                rule.interval = c.getLong("interval-ms", 3000);
                rule.chance = c.getDouble("chance", 100);
                rule.count = c.getInt("count", 1);
                rule.radius = c.getInt("radius", 2);
                rule.yOffset = c.getInt("y-offset", 0);
                rule.overwrite = c.getBoolean("overwrite");
                rule.requireSupport = c.getBoolean("require-support", false);
                rule.lifetime = c.getLong("lifetime-ms", 10000);
                target.blocks.add(rule);
            }
        }
    }

    /**
     * Reads the fields that all four special sections share. Defaults are permanent true, chance
     * 100 (a percentage, checked against 0–100 in validate), a 30000 ms interval and a 10000 ms
     * duration.
     */
    private static void activation(ConfigurationSection c, Infection.Activation target) {
        target.targetPlayer = Validation.targetPlayer(c.getString("target-player", ""));
        target.enabled = c.getBoolean("enabled");
        target.permanent = c.getBoolean("permanent", true);
        target.chance = c.getDouble("chance", 100);
        target.interval = c.getLong("interval-ms", 30000);
        target.duration = c.getLong("duration-ms", 10000);
    }

    /**
     * createSection puts a new section at each path, so all four special sections are always
     * written, even ones read found missing. For block rules, only the ids in source.blocks are
     * written; any other keys already under block-rules stay as they were.
     */
    static void write(ConfigurationSection stage, Infection.Stage source) {
        ConfigurationSection sun = stage.createSection("special.sunlight");
        writeActivation(sun, source.sunlight);
        sun.set("fire-duration-ms", source.sunlight.fireDuration);
        sun.set("damage-multiplier", source.sunlight.damageMultiplier);
        sun.set("helmet-protects", source.sunlight.helmetProtects);
        sun.set("rain-protects", source.sunlight.rainProtects);
        sun.set("minimum-sky-light", source.sunlight.minimumSkyLight);
        sun.set("day-start", source.sunlight.dayStart);
        sun.set("day-end", source.sunlight.dayEnd);

        ConfigurationSection controls = stage.createSection("special.controls");
        writeActivation(controls, source.controls);
        // Written as enum names, the same form read upper-cases and passes back to valueOf.
        controls.set("blocked-actions", source.controls.blocked.stream().map(Enum::name).toList());
        controls.set("invert-wasd", source.controls.invertWasd);
        controls.set("movement-scale", source.controls.movementScale);
        // invert-yaw and invert-pitch are always written as false, and read never loads them.
        controls.set("invert-yaw", false);
        controls.set("invert-pitch", false);

        ConfigurationSection vulnerability = stage.createSection("special.vulnerability");
        writeActivation(vulnerability, source.vulnerability);
        vulnerability.set("smite-bonus-per-level", source.vulnerability.smitePerLevel);
        vulnerability.set("arthropods-bonus-per-level", source.vulnerability.arthropodsPerLevel);

        ConfigurationSection flight = stage.createSection("special.flight");
        writeActivation(flight, source.flight);
        flight.set("classic", source.flight.classic);
        flight.set("max-height", source.flight.maxHeight);
        flight.set("flight-time-ms", source.flight.flightTime);
        flight.set("cooldown-ms", source.flight.cooldown);

        for (Infection.BlockRule rule : source.blocks) {
            // A rule's id becomes its key, so two rules with the same id end up in one section,
            // with the later rule's values winning.
            ConfigurationSection c = stage.createSection("block-rules." + rule.id);
            c.set("target-player", rule.targetPlayer);
            c.set("enabled", rule.enabled);
            c.set("mode", rule.mode.name());
            c.set("position", rule.position.name());
            c.set("block-data", rule.data);
            c.set("replace-only", rule.replaceOnly);
            c.set("interval-ms", rule.interval);
            c.set("chance", rule.chance);
            c.set("count", rule.count);
            c.set("radius", rule.radius);
            c.set("y-offset", rule.yOffset);
            c.set("overwrite", rule.overwrite);
            c.set("require-support", rule.requireSupport);
            c.set("lifetime-ms", rule.lifetime);
        }
    }

    private static void writeActivation(ConfigurationSection c, Infection.Activation rule) {
        c.set("target-player", rule.targetPlayer);
        c.set("enabled", rule.enabled);
        c.set("permanent", rule.permanent);
        c.set("chance", rule.chance);
        c.set("interval-ms", rule.interval);
        c.set("duration-ms", rule.duration);
    }

    /**
     * Checks ranges only, using Validation.range and Validation.targetPlayer; nothing here touches
     * the block registry. Each activation needs an interval and a duration of at least 1000 ms.
     */
    static void validate(Infection.Stage stage) {
        for (Infection.Activation rule : new Infection.Activation[]{stage.sunlight, stage.controls, stage.vulnerability, stage.flight}) {
            Validation.targetPlayer(rule.targetPlayer);
            Validation.range(rule.chance, 0, 100);
            Validation.range(rule.interval, 1000, TimeSpan.MAX);
            Validation.range(rule.duration, 1000, TimeSpan.MAX);
        }
        Validation.range(stage.sunlight.fireDuration, 1000, TimeSpan.MAX);
        Validation.range(stage.sunlight.damageMultiplier, 0, 20);
        // Sky light in Minecraft runs from 0 to 15, so the default of 15 requires open sky.
        Validation.range(stage.sunlight.minimumSkyLight, 0, 15);
        // Times are world ticks within one 24000-tick day; nothing here requires dayStart to be
        // less than dayEnd.
        Validation.range(stage.sunlight.dayStart, 0, 23999);
        Validation.range(stage.sunlight.dayEnd, 0, 23999);
        Validation.range(stage.controls.movementScale, 0.1, 2);
        Validation.range(stage.vulnerability.smitePerLevel, 0, 100);
        Validation.range(stage.vulnerability.arthropodsPerLevel, 0, 100);
        Validation.range(stage.flight.maxHeight, 0, 4096);
        Validation.range(stage.flight.flightTime, 0, TimeSpan.MAX);
        Validation.range(stage.flight.cooldown, 0, TimeSpan.MAX);
        for (Infection.BlockRule rule : stage.blocks) {
            Validation.targetPlayer(rule.targetPlayer);
            Validation.range(rule.interval, 1000, TimeSpan.MAX);
            Validation.range(rule.chance, 0, 100);
            Validation.range(rule.count, 1, 64);
            Validation.range(rule.radius, 0, 8);
            Validation.range(rule.yOffset, -8, 8);
            // The lowest lifetime allowed depends on mode. A REPLACE rule with lifetime 0 fails
            // because it needs at least 1000 ms, while a SPAWN rule with lifetime 0 passes.
            Validation.range(rule.lifetime, rule.mode == Infection.BlockMode.REPLACE ? 1000 : 0, TimeSpan.MAX);
        }
    }

    /**
     * Trims and lower-cases the input, then parses it with Bukkit.createBlockData, so properties
     * are allowed, as in "oak_slab[type=top]". A parse failure is thrown again with the original
     * input appended to the message.
     */
    static BlockData blockData(String input) {
        BlockData data;
        try { data = Bukkit.createBlockData(input.trim().toLowerCase(Locale.ROOT)); }
        catch (IllegalArgumentException exception) { throw new IllegalArgumentException(Messages.text("stage-extras-unknown-block-or-properties") + input); }
        Material material = data.getMaterial();
        // A detached block state is built only to test whether the block is a tile entity. Blocks
        // are also rejected if they fall under gravity, are a fluid or a fire, or have negative
        // hardness, as unbreakable blocks such as bedrock do.
        if (data.createBlockState() instanceof TileState
                || material.hasGravity()
                || material == Material.WATER
                || material == Material.LAVA
                || material == Material.FIRE
                || material == Material.SOUL_FIRE
                || material.getHardness() < 0F) {
            throw new IllegalArgumentException(Messages.text("stage-extras-choose-a-normal-block-without-inventory-fluid-fire-or-gravity"));
        }
        return data;
    }

    /**
     * Returns "*" (matching any block) even when it is padded with spaces. Otherwise it uses
     * matchMaterial, which accepts "stone" or "minecraft:stone" and returns "STONE"; item-only
     * materials are rejected.
     */
    static String filter(String input) {
        if (input.trim().equals("*")) return "*";
        Material material = Material.matchMaterial(input.trim());
        if (material == null || !material.isBlock()) throw new IllegalArgumentException(Messages.text("stage-extras-enter-an-original-block-name-or"));
        return material.name();
    }

    /**
     * Parses each rule's block data and replace-only filter, stopping at the first one that
     * throws. The normalized values returned are thrown away, so the rule keeps its raw strings.
     */
    static void validateRuntime(Infection.Stage stage) {
        for (Infection.BlockRule rule : stage.blocks) {
            blockData(rule.data);
            filter(rule.replaceOnly);
        }
    }
}
