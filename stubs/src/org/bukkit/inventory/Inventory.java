/* Stand-in for Paper's Inventory: only what vinfectio and the stand-in console call. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder; this.title = title; items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    /**
     * Stores the given stack itself; Paper copies it into the slot.
     */
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
}
