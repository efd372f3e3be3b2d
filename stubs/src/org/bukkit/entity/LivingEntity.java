/* Stand-in for Paper's LivingEntity: only what vinfectio and the stand-in console call. */
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();
}
