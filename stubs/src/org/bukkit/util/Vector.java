/* Stand-in for Paper's Vector: only what vinfectio and the stand-in console call. */
package org.bukkit.util;

public final class Vector {
    private double x, y, z;
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }

    /**
     * Paper prints x,y,z unrounded instead.
     */
    @Override
    public String toString() { return String.format(java.util.Locale.ROOT, "%.3f %.3f %.3f", x, y, z); }
}
