/* Stand-in for Paper's EntityDamageEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {
    public enum DamageCause { ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, BLOCK_EXPLOSION, ENTITY_EXPLOSION, FALL, FIRE, FIRE_TICK, LAVA, CUSTOM }

    private final Entity entity;
    private final DamageCause cause;
    private double damage;
    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { this.entity = entity; this.cause = cause; this.damage = damage; }
    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    /**
     * Keeps one bare number; Paper's setDamage also rescales the event's damage modifiers.
     */
    public void setDamage(double damage) { this.damage = damage; }
}
