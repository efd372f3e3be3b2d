/* Stand-in for Paper's GameMode: only what vinfectio and the stand-in console call. */
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
