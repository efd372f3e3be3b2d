/* Stand-in for Paper's ItemMeta: only what vinfectio and the stand-in console call. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore = List.of();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    /**
     * Unset lore is an empty list here; Paper returns null.
     */
    public List<Component> lore() { return lore; }
    public void lore(List<? extends Component> lore) { this.lore = List.copyOf(lore); }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
