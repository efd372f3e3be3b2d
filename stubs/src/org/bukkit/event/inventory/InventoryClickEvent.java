/* Stand-in for Paper's InventoryClickEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryDragEvent {
    private final int rawSlot;
    private final ClickType click;
    public InventoryClickEvent(InventoryView view, Entity who, int rawSlot, ClickType click) { super(view, who); this.rawSlot = rawSlot; this.click = click; }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
}
