/* Stand-in for Paper's WorldBorder: only what vinfectio and the stand-in console call. */
package org.bukkit;

/** A square border of the vanilla default size around 0 0. */
public final class WorldBorder {
    /**
     * This border never moves or changes size, unlike Paper's, which can be resized and centred
     * elsewhere.
     */
    public boolean isInside(Location location) {
        return Math.abs(location.getX()) <= 29_999_984 && Math.abs(location.getZ()) <= 29_999_984;
    }
}
