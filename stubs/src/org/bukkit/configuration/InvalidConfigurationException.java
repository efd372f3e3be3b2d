/* Stand-in for Paper's InvalidConfigurationException: only what vinfectio and the stand-in console call. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
