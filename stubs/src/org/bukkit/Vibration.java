/* Stand-in for Paper's Vibration: only what vinfectio and the stand-in console call. */
package org.bukkit;

public record Vibration(Destination destination, int arrivalTime) {
    public interface Destination {
        record BlockDestination(Location location) implements Destination {}
    }
}
