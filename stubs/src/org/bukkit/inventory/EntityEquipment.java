/* Stand-in for Paper's EntityEquipment: only what vinfectio and the stand-in console call. */
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItemInMainHand();
}
