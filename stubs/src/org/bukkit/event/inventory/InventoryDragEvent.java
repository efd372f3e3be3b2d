/* Stand-in for Paper's InventoryDragEvent: only what vinfectio and the stand-in console call. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event {
    private final InventoryView view;
    private final Entity who;
    public InventoryDragEvent(InventoryView view, Entity who) { this.view = view; this.who = who; }
    public InventoryView getView() { return view; }
    public Entity getWhoClicked() { return who; }
}
