/* Stand-in for Paper's AttributeInstance: only what vinfectio and the stand-in console call. */
package org.bukkit.attribute;

public record AttributeInstance(double getValue) {}
