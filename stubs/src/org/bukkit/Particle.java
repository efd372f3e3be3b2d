/* Stand-in for Paper's Particle: only what vinfectio and the stand-in console call. */
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    SNEEZE(Void.class), FLAME(Void.class), DUST(DustOptions.class), DUST_COLOR_TRANSITION(DustTransition.class),
    EFFECT(Spell.class), TRAIL(Trail.class), ENTITY_EFFECT(Color.class), VIBRATION(Vibration.class),
    BLOCK(BlockData.class), ITEM(ItemStack.class), SCULK_CHARGE(Float.class), SHRIEK(Integer.class),
    GEYSER(Geyser.class), GEYSER_BASE(GeyserBase.class);

    private final Class<?> dataType;
    Particle(Class<?> dataType) { this.dataType = dataType; }
    public Class<?> getDataType() { return dataType; }

    /**
     * The accessors here are color() and size(), where Bukkit's DustOptions has getColor() and
     * getSize().
     */
    public record DustOptions(Color color, float size) {}
    public record DustTransition(Color from, Color to, float size) {}
    public record Spell(Color color, float power) {}
    public record Trail(Location target, Color color, int duration) {}
    public record Geyser(int height) {}
    public record GeyserBase(int height, float impulse) {}
}
