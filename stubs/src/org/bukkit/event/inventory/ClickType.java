/* Stand-in for Paper's ClickType: only what vinfectio and the stand-in console call. */
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT;
    public boolean isRightClick() { return this == RIGHT; }
}
