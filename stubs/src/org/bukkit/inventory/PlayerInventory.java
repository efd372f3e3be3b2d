/* Stand-in for Paper's PlayerInventory: only what vinfectio and the stand-in console call. */
package org.bukkit.inventory;

/** A player's own inventory: the armour and the item in hand. */
public final class PlayerInventory extends Inventory implements EntityEquipment {
    private ItemStack helmet, mainHand = new ItemStack(org.bukkit.Material.AIR);

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, null); }

    public ItemStack getHelmet() { return helmet; }
    public void setHelmet(ItemStack helmet) { this.helmet = helmet; }
    @Override public ItemStack getItemInMainHand() { return mainHand; }
    public void setItemInMainHand(ItemStack item) { mainHand = item; }
}
