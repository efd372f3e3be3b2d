/* Stand-in for Paper's Color: only what vinfectio and the stand-in console call. */
package org.bukkit;

public record Color(int asRGB) {
    public static final Color LIME = new Color(0x00FF00);
    public static final Color RED = new Color(0xFF0000);

    public static Color fromRGB(int rgb) {
        if ((rgb & 0xFFFFFF) != rgb) throw new IllegalArgumentException("Colour out of range: " + rgb);
        return new Color(rgb);
    }

    @Override
    public String toString() { return String.format("#%06x", asRGB); }
}
