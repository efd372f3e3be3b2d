/* Stand-in for Paper's EquipmentSlot: only what vinfectio and the stand-in console call. */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND }
