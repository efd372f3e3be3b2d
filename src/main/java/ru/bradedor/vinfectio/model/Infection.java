/*
 * Mutable model of one infection definition: contagion settings plus an ordered list of stages.
 * Each stage holds effects, particles, block rules and optional behaviours such as sunlight,
 * controls, vulnerability and flight. Targeted lets an entry apply to everyone or to one player
 * name. Activation adds the shared enabled, permanent, chance, interval and duration fields. List
 * entries carry string ids, a random UUID unless one is passed in.
 */
package ru.bradedor.vinfectio.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import ru.bradedor.vinfectio.Messages;

public final class Infection {
    /**
     * The id is fixed and serves as the definitions map key. name can change, and lookups also
     * match by name.
     */
    public final String id;
    public String name;
    public boolean contagious = true;
    public boolean sneezeEnabled = true;
    public long sneezeInterval = 30_000L;
    public double sneezeChance = 25.0;
    public double transmissionChance = 30.0;
    public double radius = 4.0;
    /**
     * Position i holds stage number i + 1, because Patient numbers stages from 1.
     */
    public final List<Stage> stages = new ArrayList<>();

    public Infection(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public Stage addStage() {
        // At most 10 stages are allowed.
        if (stages.size() >= 10) {
            throw new IllegalArgumentException(Messages.text("infection-the-limit-of-10-stages-has-been-reached"));
        }
        Stage stage = new Stage();
        // Names the new stage with its 1-based number. With 3 stages present, the new one gets the
        // suffix 4. Its duration defaults to 0, which Patient treats as a stage that never ends.
        stage.name = Messages.text("store-stage") + (stages.size() + 1);
        stages.add(stage);
        return stage;
    }

    public void removeLastStage() {
        // At least one stage must always remain.
        if (stages.size() <= 1) {
            throw new IllegalArgumentException(Messages.text("infection-you-cannot-delete-the-only-stage"));
        }
        stages.removeLast();
    }

    /**
     * The only factory shown that adds an initial stage; the plain constructor leaves stages
     * empty.
     */
    public static Infection create(String name) {
        Infection infection = new Infection(UUID.randomUUID().toString(), name);
        infection.stages.add(new Stage());
        return infection;
    }

    public static final class Stage {
        /**
         * The default name is read from Messages when the stage is constructed, so it uses the
         * language active at that moment.
         */
        public String name = Messages.text("infection-stage");
        public long duration;
        public String overlay = "";
        public String slimOverlay = "";
        public final List<Effect> effects = new ArrayList<>();
        public final List<Particles> particles = new ArrayList<>();
        public final Sunlight sunlight = new Sunlight();
        public final Controls controls = new Controls();
        public final Vulnerability vulnerability = new Vulnerability();
        public final Flight flight = new Flight();
        public final List<BlockRule> blocks = new ArrayList<>();
    }

    /**
     * An empty targetPlayer applies to every player; otherwise the name must match
     * case-insensitively.
     */
    public static class Targeted {
        public String targetPlayer = "";
        public boolean appliesTo(String playerName) {
            return targetPlayer.isEmpty() || targetPlayer.equalsIgnoreCase(playerName);
        }
    }

    public static class Activation extends Targeted {
        /**
         * Off by default, so each behaviour must be enabled explicitly.
         */
        public boolean enabled;
        public boolean permanent = true;
        public double chance = 100.0;
        public long interval = 30_000L;
        public long duration = 10_000L;
    }

    public static final class Sunlight extends Activation {
        public long fireDuration = 8_000L;
        public double damageMultiplier = 1.0;
        public boolean helmetProtects = true;
        public boolean rainProtects = true;
        public int minimumSkyLight = 15;
        public int dayStart = 0;
        public int dayEnd = 12_300;
    }

    public enum ControlAction { FORWARD, BACKWARD, LEFT, RIGHT, JUMP, SNEAK, SPRINT, ATTACK, USE, DROP, SWAP_HANDS, HOTBAR, INVENTORY }

    public static final class Controls extends Activation {
        /**
         * Starts empty, so no control action is blocked until one is added.
         */
        public final Set<ControlAction> blocked = EnumSet.noneOf(ControlAction.class);
        public boolean invertWasd;
        public double movementScale = 1.0;
    }

    public static final class Vulnerability extends Activation {
        public double smitePerLevel = 2.5;
        public double arthropodsPerLevel = 2.5;
    }

    public static final class Flight extends Activation {
        public boolean classic = true;
        public double maxHeight = 20.0;
        public long flightTime = 60_000L;
        public long cooldown = 30_000L;
    }

    public enum BlockMode { SPAWN, REPLACE }
    public enum BlockPosition { UNDER, NEAR }

    public static final class BlockRule extends Targeted {
        public final String id;
        public boolean enabled;
        public BlockMode mode = BlockMode.SPAWN;
        public BlockPosition position = BlockPosition.NEAR;
        public String data = "minecraft:cobweb";
        public String replaceOnly = "*";
        public long interval = 3_000L;
        public double chance = 100.0;
        public int count = 1;
        public int radius = 2;
        public int yOffset;
        public boolean overwrite;
        public boolean requireSupport;
        public long lifetime = 10_000L;

        /**
         * Generates a new random id. The id constructor below keeps a given id instead.
         */
        public BlockRule() {
            this(UUID.randomUUID().toString());
        }

        public BlockRule(String id) {
            this.id = id;
        }
    }

    public static final class Effect extends Targeted {
        public final String id;
        public String type;
        public int level = 1;
        public boolean permanent = true;
        public double chance = 100.0;
        public long interval = 30_000L;
        public long duration = 10_000L;
        public boolean particles;
        public boolean icon = true;

        /**
         * Generates a random id for a new effect. The two-argument constructor keeps a given one.
         */
        public Effect(String type) {
            this(UUID.randomUUID().toString(), type);
        }

        public Effect(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    public static final class Particles extends Targeted {
        public final String id;
        public String type = "SNEEZE";
        public long interval = 3_000L;
        public int count = 8;
        public double spread = 0.3;
        public double speed = 0.01;
        public String data = "default";
        /**
         * Generates a random id for a new particle entry.
         */
        public Particles() {
            this(UUID.randomUUID().toString());
        }

        public Particles(String id) {
            this.id = id;
        }
    }
}
