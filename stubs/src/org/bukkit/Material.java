/* Stand-in for Paper's Material: only what vinfectio and the stand-in console call. */
package org.bukkit;

import java.util.Locale;

/**
 * The constants vinfectio names and a few more. Flags: b block, i item, s solid, g falls;
 * a negative hardness can't be broken; states lists each block state with its values.
 */
public enum Material {
    AIR("b", 0), STONE("bis", 1.5F), COBBLESTONE("bis", 2), DIRT("bis", .5F), GLASS("bis", .3F), ICE("bis", .5F),
    OAK_LOG("bis", 2, "axis=y", "axis=x|y|z"), BRICKS("bis", 2), BEDROCK("bis", -1), BARRIER("bis", -1), SAND("bisg", .5F),
    CHEST("bis", 2.5F), HOPPER("bis", 3), COBWEB("bi", 4), WATER("b", 100), LAVA("b", 100), FIRE("b", 0), SOUL_FIRE("b", 0),
    LADDER("bi", .4F), SCAFFOLDING("bi", 0), SUNFLOWER("bi", 0), REDSTONE_TORCH("bi", 0), PLAYER_HEAD("bi", 1),
    LIME_WOOL("bis", .8F), RED_WOOL("bis", .8F), REPEATER("bi", 0),
    MILK_BUCKET("i", 0), WATER_BUCKET("i", 0), FERMENTED_SPIDER_EYE("i", 0), SPIDER_EYE("i", 0), EMERALD("i", 0),
    LIME_DYE("i", 0), GRAY_DYE("i", 0), RED_DYE("i", 0), BOOK("i", 0), WRITABLE_BOOK("i", 0), NAME_TAG("i", 0),
    FEATHER("i", 0), PAPER("i", 0), REDSTONE("i", 0), CLOCK("i", 0), GOLD_NUGGET("i", 0), SLIME_BALL("i", 0),
    COMPASS("i", 0), LEATHER_CHESTPLATE("i", 0), LEATHER_LEGGINGS("i", 0), IRON_HELMET("i", 0), POTION("i", 0),
    FIREWORK_STAR("i", 0), FIREWORK_ROCKET("i", 0), MAP("i", 0), ARROW("i", 0), ITEM_FRAME("i", 0),
    GLOWSTONE_DUST("i", 0), PAINTING("i", 0), FLINT_AND_STEEL("i", 0), IRON_SWORD("i", 0), BLAZE_POWDER("i", 0),
    SPYGLASS("i", 0), BRICK("i", 0);

    private final String flags;
    private final float hardness;
    public final String defaultState, states;

    Material(String flags, float hardness) { this(flags, hardness, "", ""); }

    Material(String flags, float hardness, String defaultState, String states) {
        this.flags = flags; this.hardness = hardness; this.defaultState = defaultState; this.states = states;
    }

    public boolean isBlock() { return flags.contains("b"); }
    public boolean isItem() { return flags.contains("i"); }
    public boolean isAir() { return this == AIR; }
    public boolean isSolid() { return flags.contains("s"); }
    public boolean hasGravity() { return flags.contains("g"); }
    public float getHardness() { return hardness; }

    /**
     * Whitespace inside the name is not turned into underscores here as Bukkit's matchMaterial
     * does, so "oak log" gives null rather than OAK_LOG.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", ""));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
