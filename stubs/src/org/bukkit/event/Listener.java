/* Stand-in for Paper's Listener: only what vinfectio and the stand-in console call. */
package org.bukkit.event;

public interface Listener {}
