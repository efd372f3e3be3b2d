/* Stand-in for Paper's IllegalPluginAccessException: only what vinfectio and the stand-in console call. */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
