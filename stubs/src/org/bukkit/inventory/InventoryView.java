/* Stand-in for Paper's InventoryView: only what vinfectio and the stand-in console call. */
package org.bukkit.inventory;

public record InventoryView(Inventory getTopInventory) {}
