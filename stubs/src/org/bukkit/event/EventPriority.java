/* Stand-in for Paper's EventPriority: only what vinfectio and the stand-in console call. */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
