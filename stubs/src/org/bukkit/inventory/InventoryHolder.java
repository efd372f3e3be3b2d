/* Stand-in for Paper's InventoryHolder: only what vinfectio and the stand-in console call. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
